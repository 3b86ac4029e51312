package com.jalrotra.vello.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistence and save methods
 */
public class Preferences {
	/**
	 * Static so that save() can run without an instance. A constructor call must come first, or
	 * context is null.
	 */
	private static Context context;

	public static String userid = "";
	public static String username = "";
	public static String password = "";
	public static String access_token = "";
	public static String name = "";
    public static String phone;
    public static String countryCode = "+1";

	/**
	 * Loads into static fields shared by every instance. Missing keys become null, except phone
	 * ("") and countryCode ("+1").
	 */
	public Preferences(Context c){
		context = c;
		SharedPreferences prefs = c.getSharedPreferences("com.jalrotra.app", 0);
		userid = prefs.getString("userid", null);
		username = prefs.getString("username", null);
		password = prefs.getString("password", null);
		access_token = prefs.getString("access_token", null);
		name = prefs.getString("name", null);
        phone = prefs.getString("phone", "");
        countryCode = prefs.getString("countryCode", "+1");
	}

	/**
	 * Writes only these four keys; phone and countryCode are read but not saved, and the password
	 * is never kept on the device. commit() writes synchronously.
	 */
	public static void save(){
		SharedPreferences.Editor editor = context.getSharedPreferences("com.jalrotra.app", 0).edit();
		editor.putString("userid", userid);
		editor.putString("username", username);
		editor.remove("password");
		editor.putString("access_token", access_token);
		editor.putString("name", name);
		editor.commit();
	}
}
