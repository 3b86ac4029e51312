package com.jalrotra.vello.util.networking.response;

import com.google.gson.annotations.Expose;

/**
 * Every server reply carries status ("100" when done) and statusmsg (why not, otherwise).
 */
public class StatusResponse {
	@Expose
	public String status;
	@Expose
	public String statusmsg;

	public String getStatus() {
		return status;
	}
}
