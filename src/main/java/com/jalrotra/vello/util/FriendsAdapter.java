/*
 * Shows friends in a list, one row per friend with name, first phone number and first email. Rows
 * are inflated from a layout and reused when the list recycles them. refill swaps in a new list
 * and redraws.
 */
package com.jalrotra.vello.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.model.Friend;

import java.util.ArrayList;

public class FriendsAdapter extends BaseAdapter{
	private Activity activity;
	
	/**
	 * These fields hold the views of whichever row was bound last; each getView call overwrites
	 * them.
	 */
	private TextView nameDisplay;
	private TextView emailDisplay;
	private TextView phoneNumberDisplay;
    
    /**
     * Static and replaced by each constructor, so every instance uses the latest activity's
     * inflater.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<Friend> data;
    
    public FriendsAdapter(Activity a, ArrayList<Friend> data) {
        activity = a;
        this.data = data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount() {
        // A null list shows no rows.
        return data == null ? 0 : data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View vi = convertView;
		// A recycled row is reused as is; every field below is set again.
		if (convertView == null)
			vi = inflater.inflate(R.layout.friend_list_item, null);
		
		final Friend item = data.get(position);
		
		nameDisplay = (TextView) vi.findViewById(R.id.name_display);
		nameDisplay.setText(item.getName());
		
		phoneNumberDisplay = (TextView) vi.findViewById(R.id.number_display);
		// Only the first number is shown; with no numbers the row shows the literal text "null".
		if(item.getNumbers().size() > 0)
			phoneNumberDisplay.setText(item.getNumber(0));
			else phoneNumberDisplay.setText("null");
		
		emailDisplay = (TextView) vi.findViewById(R.id.email_display);
		// Blank text for a friend with no email keeps a recycled row from showing the previous
		// friend's address.
		if(item.getEmails().size() > 0)
			emailDisplay.setText(item.getEmail(0));
			else emailDisplay.setText("");
		
		return vi;
    }
    
    /**
     * Replaces the list reference and asks the view to rebind every visible row.
     */
    public void refill(ArrayList<Friend> friends){
    	this.data = null;
    	this.data = friends;
    	this.notifyDataSetChanged();
    }
    
    
}
