/*
 * Gson-mapped reply holding one Greet under data; the tests read its like count.
 */
package com.jalrotra.vello.util.networking.response;

import com.google.gson.annotations.Expose;
import com.jalrotra.vello.model.Greet;

public class GetGreetDataResponse extends StatusResponse {
	@Expose
	public Greet data;
}
