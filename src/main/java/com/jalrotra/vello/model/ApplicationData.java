/*
 * Holds one eagerly created, process-wide instance that stores the session Preferences;
 * getSessionPreferences returns null until setSessionPreferences is called.
 */
package com.jalrotra.vello.model;

public class ApplicationData {

	private final static ApplicationData appData=new ApplicationData();
	private Preferences prefs;

	public Preferences getSessionPreferences(){
		return prefs;
	}

	public void setSessionPreferences(Preferences p){
		prefs = p;
	}
	public static ApplicationData getInstance() {
		return appData;
	}
}
