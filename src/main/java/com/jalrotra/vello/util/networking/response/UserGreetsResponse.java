/*
 * Gson-mapped getmyfeed reply: data holds the Greet array plus revellos and actions, two lists of
 * the same shape that pair a greet id with a time string.
 */
package com.jalrotra.vello.util.networking.response;

import com.google.gson.annotations.Expose;
import com.jalrotra.vello.model.Greet;

public class UserGreetsResponse extends StatusResponse {
	@Expose
	public Data data;

	public static class Data {
		@Expose
		public Greet[] greets;
		@Expose
		public Revello[] revellos;
		@Expose
		public Action[] actions;

		public static class Revello {
			@Expose
			public String greet_id;
			@Expose
			public String time;
		}

		public static class Action {
			@Expose
			public String greet_id;
			@Expose
			public String time;
		}
	}
}
