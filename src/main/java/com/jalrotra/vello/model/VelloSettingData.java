/*
 * Keeps one eagerly created, shared set of public fields that collect the data of a greet being
 * set up. Callers read and write these fields directly. resetData returns them to their starting
 * values before a new setup.
 */
package com.jalrotra.vello.model;

import java.util.ArrayList;
import java.util.HashMap;

public class VelloSettingData {

	private final static VelloSettingData appData=new VelloSettingData();
	public String permission = "anyone";
    // media path
    public String filename = "";
    // greet data
    public String greetId = "";
    // contribution data
    public String contributionId = "";
    // recipient data
    public String recipientName = "";
    public String recipientEmail = "";
    public String recipientPhone = "";
    // greet title and date
    public String greetTitle = "";
    public String greetDate = "";
    public String greetDateTime = "";
    public String greetPrivacy = "";
    public String refCode = "";
    public Boolean existingVello = false;
    public Integer videoCount = 0;
    // contacts data
    public ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();

	public static VelloSettingData getInstance() {
		return appData;
	}

    /**
     * Sets every field back to its initializer value except contacts, which keeps its entries. A
     * caller that needs an empty contact list has to clear it separately.
     */
    public void resetData () {
        permission = "anyone";

        // media path
        filename = "";

        // greet data
        greetId = "";

        // contribution data
        contributionId = "";

        // recipient data
        recipientName = "";
        recipientEmail = "";
        recipientPhone = "";

        // greet title and date
        greetTitle = "";
        greetDate = "";
        greetDateTime = "";
        greetPrivacy = "";
        refCode = "";
        existingVello = false;
        videoCount = 0;
    }
}
