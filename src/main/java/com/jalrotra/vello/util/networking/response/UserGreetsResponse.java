package com.jalrotra.vello.util.networking.response;

import com.jalrotra.vello.model.Greet;

public class UserGreetsResponse extends StatusResponse {
	public Data data;

	public static class Data {
		public Greet[] greets;
		public Revello[] revellos;
		public Action[] actions;

		public static class Revello {
			public String greet_id;
			public String time;
		}

		public static class Action {
			public String greet_id;
			public String time;
		}
	}
}
