package com.jalrotra.vello.util.networking.response;

import com.jalrotra.vello.model.Greet;

public class GetGreetDataResponse extends StatusResponse {
	public Greet data;
}
