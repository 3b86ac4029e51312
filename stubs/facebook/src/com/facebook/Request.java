/*
 * Stand-in: a plain stand-in for the Facebook Android SDK's Request, with only the members
 * FacebookShareFragment calls. RequestAsyncTask "sends" it by recording it on its session.
 */
package com.facebook;

import android.os.Bundle;

/**
 * One graph API call and the callback that receives its response.
 */
public class Request {

	final Session session;
	final String graphPath;
	final Bundle parameters;
	final HttpMethod method;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = method;
		this.callback = callback;
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
