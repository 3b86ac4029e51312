/*
 * Stand-in: a plain stand-in for the Facebook Android SDK's Response, with only the members
 * FacebookShareFragment calls.
 */
package com.facebook;

/**
 * The outcome of a request; this stand-in's requests always succeed.
 */
public class Response {

	Response() { }

	public FacebookRequestError getError() {
		return null;
	}
}
