/*
 * Gson-mapped server reply carrying an account's token, name and ids beside the inherited status;
 * the tests read it from signuprequest.
 */
package com.jalrotra.vello.util.networking.response;

import com.google.gson.annotations.Expose;

public class EmailLoginRequestResponse extends StatusResponse {
	@Expose
	public String access_token;
	@Expose
	public String name;
	@Expose
	public String password;
	@Expose
	public String username;
	@Expose
	public String userid;
}
