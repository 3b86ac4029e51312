/*
 * Stand-in: a plain stand-in for the Facebook Android SDK's RequestAsyncTask, with only the
 * members FacebookShareFragment calls. It posts nothing over the network.
 */
package com.facebook;

import android.os.AsyncTask;
import android.util.Pair;

/**
 * Runs requests in the background: each is recorded on its session, then completes on the main
 * thread with a Response without error.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Void> {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (Request r : requests)
			r.session.posts.add(new Pair<>(r.graphPath, r.parameters));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		for (Request r : requests)
			if (r.callback != null)
				r.callback.onCompleted(new Response());
	}
}
