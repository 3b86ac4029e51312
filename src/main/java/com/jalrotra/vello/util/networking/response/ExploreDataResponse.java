/*
 * Gson-mapped reply whose nested data holds two Greet arrays for the explore pages, one named for
 * recency and one for likes.
 */
package com.jalrotra.vello.util.networking.response;

import com.google.gson.annotations.Expose;
import com.jalrotra.vello.model.Greet;

public class ExploreDataResponse extends StatusResponse {
	@Expose
	public Data data;

	public static class Data {
		@Expose
		public Greet[] greetsbyrecency;
		@Expose
		public Greet[] greetsbylikes;
	}
}
