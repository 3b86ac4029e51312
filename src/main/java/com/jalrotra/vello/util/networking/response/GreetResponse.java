/*
 * Gson-mapped reply shared by the creategreet, createcontribution and createpkg calls, which fill
 * greetid, contributionid or packageid; data's shareurl is reached only through its getter.
 */
package com.jalrotra.vello.util.networking.response;

import com.google.gson.annotations.Expose;

public class GreetResponse extends StatusResponse {
	@Expose
	public String greetid;
	@Expose
	public String contributionid;
	@Expose
	public String packageid;
	@Expose
	public Data data;

	public static class Data {
		@Expose
		private String shareurl;

		public String getShareurl() {
			return shareurl;
		}
	}
}
