package com.jalrotra.vello.model;

/**
 * This is the interface / Async Handler Template used for the api
 */
public interface ApiCallback {
	<T> void success(T arg);
	<T> void failure(T arg);
}
