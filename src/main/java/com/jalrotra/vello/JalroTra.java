/*
 * Application subclass that saves static references to the app context and to itself in onCreate.
 * It also opens a private SharedPreferences file for string settings. The static accessors return
 * null until onCreate has run.
 */
package com.jalrotra.vello;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public class JalroTra extends Application {

	private static Context context;
	private static JalroTra currentInstance;

	private SharedPreferences mPreferences;

	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		currentInstance = this;
		mPreferences = context.getSharedPreferences("com.jalrotra.app", Context.MODE_PRIVATE);
	}

	//Static accessor method
	public static Context getAppContext() {
		return context;
	}

	public static JalroTra getInstance() {
		return currentInstance;
	} 

	/**
	 * commit writes synchronously and returns whether the write succeeded; the method returns
	 * false if the preferences are not open yet.
	 */
	public boolean setPreference(String key, String value) {
		if  (mPreferences != null)
			return mPreferences.edit().putString(key, value).commit();
		else
			return false;
	}

	public String getPreference(String key) {

		if  (mPreferences != null)
			return mPreferences.getString(key, null);
		else
			return null;
	}

	/**
	 * Reads the stored "access_token" preference and returns null either when the application has
	 * not been created or when the key is absent.
	 */
	public static String getAccessToken() {
		if (currentInstance != null)
			return currentInstance.getPreference("access_token");
		else
			return null;
	}
	
	public void displayNotification() {
		
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = null;
		
		nMgr.notify(1, notification);
		
		
	}
}
