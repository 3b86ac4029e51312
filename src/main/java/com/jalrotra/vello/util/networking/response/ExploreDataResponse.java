package com.jalrotra.vello.util.networking.response;

import com.jalrotra.vello.model.Greet;

public class ExploreDataResponse extends StatusResponse {
	public Data data;

	public static class Data {
		public Greet[] greetsbyrecency;
		public Greet[] greetsbylikes;
	}
}
