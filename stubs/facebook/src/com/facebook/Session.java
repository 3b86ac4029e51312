/*
 * Stand-in: a plain stand-in for the Facebook Android SDK's Session, with only the members
 * FacebookShareFragment calls. It talks to no Facebook service.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A signed-in Facebook session. There is none until one is set, as the Facebook app would after
 * its sign-in. It keeps the graph path and parameters of each request executed with it.
 */
public class Session {

	private static Session activeSession = null;

	private final List<String> permissions = new ArrayList<String>();
	final List<Pair<String, Bundle>> posts = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

	public Session() { }

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * Grants the requested permissions at once.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String p : request.permissions)
			if (!permissions.contains(p))
				permissions.add(p);
	}

	/**
	 * Graph path and parameters of each request executed with this session, in order.
	 */
	public List<Pair<String, Bundle>> getPosts() {
		return posts;
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
