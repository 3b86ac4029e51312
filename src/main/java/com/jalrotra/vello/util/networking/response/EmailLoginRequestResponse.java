package com.jalrotra.vello.util.networking.response;

public class EmailLoginRequestResponse extends StatusResponse {
	public String access_token;
	public String name;
	public String password;
	public String username;
	public String userid;
}
