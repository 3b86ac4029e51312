package com.jalrotra.vello.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.briretor.media.notes.Trace;
import com.jalrotra.vello.JalroTra;

/**
 * Logging and toast shortcuts.
 */
public class L {

	private static final String TAG = "Vello";

	/**
	 * Logs only while Trace.debug is on.
	 */
	public static void d(String msg) {
		if (Trace.debug)
			Log.d(TAG, msg);
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the message on the application context, so it needs no screen.
	 */
	public static void usertoast(String msg) {
		toast(JalroTra.getAppContext(), msg);
	}
}
