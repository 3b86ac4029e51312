/*
 * Stand-in: a plain stand-in for the Facebook Android SDK's FacebookRequestError, with only the
 * members FacebookShareFragment calls.
 */
package com.facebook;

/**
 * A failed request's error.
 */
public class FacebookRequestError {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}
}
