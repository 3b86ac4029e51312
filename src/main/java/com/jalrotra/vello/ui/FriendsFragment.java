/*
 * Lists the user's friends and filters them as the user types in a search box. onStart loads the
 * friends through FriendsHandler if they are not loaded yet, builds an adapter over the full list,
 * and attaches a text watcher. After each change the watcher puts the full-list adapter back when
 * the box is empty, and otherwise shows a new adapter over the names that contain the query.
 */
package com.jalrotra.vello.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.Friend;
import com.jalrotra.vello.util.FriendsAdapter;
import com.jalrotra.vello.util.FriendsHandler;

import java.util.ArrayList;

public class FriendsFragment extends BaseFragment {
	
	private ListView lvFriends			= null;
	private FriendsAdapter adapter		= null;
	private EditText searchBar			= null;
	private ImageView goBack			= null;
	private ArrayList<Friend> queryResults = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friends, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The friends list is loaded only once and then reused from FriendsHandler.
		if (FriendsHandler.getmFriends() == null)
			FriendsHandler.loadFriends(JalroTra.getAppContext());
		// This full-list adapter is kept so that clearing the search can put it back without
		// rebuilding it.
		adapter = new FriendsAdapter(this.getActivity(), FriendsHandler.getmFriends());
		
		lvFriends = (ListView)getActivity().findViewById(R.id.friends_list);
		lvFriends.setAdapter(adapter);
		searchBar = (EditText)getActivity().findViewById(R.id.search_friends);
		searchBar.addTextChangedListener(new DynamicSearchBarListener());

		goBack = (ImageView)getActivity().findViewById(R.id.friends_back);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.getInstance().onBackPressed();
			}
		});
	}

	@SuppressLint("DefaultLocale")
	private void updateFriendList(String query) {
		ArrayList<Friend> all = FriendsHandler.getmFriends();
		queryResults = new ArrayList<Friend>();
		// The match ignores case and looks anywhere in the name: the query "an" matches both
		// "Dana" and "ANNA".
		for(Friend f : all) 
			if (f.getName().toLowerCase().contains(query.toLowerCase())) 
				queryResults.add(f); 
		lvFriends.setAdapter(new FriendsAdapter(getActivity(), queryResults));
	}
	
	public static FriendsFragment newInstance() { return new FriendsFragment(); }
	
	private class DynamicSearchBarListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// An empty box restores the saved full list; any other text builds a new filtered list
			// and adapter.
			if (searchBar.getText().toString().equals(""))
				lvFriends.setAdapter(adapter);
			else
				updateFriendList(searchBar.getText().toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	}
	
}
