package com.jalrotra.vello.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.jalrotra.vello.model.Friend;
import com.jalrotra.vello.ui.UserVellosFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the device's contacts into friends. As a task it loads them in the background and then
 * has the feed load, which sends the contacts' e-mail addresses (accounts are keyed by e-mail).
 */
public class FriendsHandler extends AsyncTask<Void, Void, Void> {

	private static ArrayList<Friend> mFriends = null;
	private static ArrayList<String> velloaccountids = null;

	private Activity activity;

	public FriendsHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		loadFriends(activity);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		UserVellosFragment.currentInstance().loadVellosTask();
	}

	/**
	 * One query each for the contacts, their phone numbers and their e-mail addresses, matched by
	 * contact id. A null cursor means no contacts.
	 */
	public static void loadFriends(Context context) {
		ContentResolver cr = context.getContentResolver();
		LinkedHashMap<String, Friend> byId = new LinkedHashMap<String, Friend>();

		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				byId.put(c.getString(c.getColumnIndex(ContactsContract.Contacts._ID)), new Friend(name == null ? "" : name, new ArrayList<String>(), new ArrayList<String>()));
			}
			c.close();
		}

		readData(cr, Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER, byId, false);
		ArrayList<String> emails = readData(cr, Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS, byId, true);

		mFriends = new ArrayList<Friend>(byId.values());
		velloaccountids = emails;
	}

	/**
	 * Adds each row's value to its contact's numbers or e-mails and returns all values read.
	 */
	private static ArrayList<String> readData(ContentResolver cr, Uri uri, String idColumn, String valueColumn,
			LinkedHashMap<String, Friend> byId, boolean email) {
		ArrayList<String> values = new ArrayList<String>();
		Cursor c = cr.query(uri, new String[] { idColumn, valueColumn }, null, null, null);
		if (c == null)
			return values;
		while (c.moveToNext()) {
			Friend f = byId.get(c.getString(c.getColumnIndex(idColumn)));
			String value = c.getString(c.getColumnIndex(valueColumn));
			if (f == null || value == null)
				continue;
			(email ? f.getEmails() : f.getNumbers()).add(value);
			values.add(value);
		}
		c.close();
		return values;
	}

	public static ArrayList<Friend> getmFriends() {
		return mFriends;
	}

	public static ArrayList<String> getVelloaccountids() {
		return velloaccountids;
	}
}
