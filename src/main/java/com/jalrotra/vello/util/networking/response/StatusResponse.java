package com.jalrotra.vello.util.networking.response;

/**
 * Every server reply carries status ("100" when done) and statusmsg (why not, otherwise).
 */
public class StatusResponse {
	public String status;
	public String statusmsg;

	public String getStatus() {
		return status;
	}
}
