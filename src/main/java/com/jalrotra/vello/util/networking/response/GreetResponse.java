package com.jalrotra.vello.util.networking.response;

public class GreetResponse extends StatusResponse {
	public String greetid;
	public String contributionid;
	public String packageid;
	public Data data;

	public static class Data {
		private String shareurl;

		public String getShareurl() {
			return shareurl;
		}
	}
}
