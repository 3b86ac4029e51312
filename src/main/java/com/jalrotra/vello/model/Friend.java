package com.jalrotra.vello.model;

import java.util.ArrayList;

/**
 * A contact from the device's address book: its display name, phone numbers and e-mail addresses.
 */
public class Friend {

	private String name;
	private ArrayList<String> numbers;
	private ArrayList<String> emails;

	public Friend(String name, ArrayList<String> numbers, ArrayList<String> emails) {
		this.name = name;
		this.numbers = numbers;
		this.emails = emails;
	}

	public String getName() { return name; }

	public ArrayList<String> getNumbers() { return numbers; }
	public String getNumber(int i) { return numbers.get(i); }

	public ArrayList<String> getEmails() { return emails; }
	public String getEmail(int i) { return emails.get(i); }
}
