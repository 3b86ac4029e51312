/*
 * Wires an Activity's drawer layout to its action bar. The constructor picks the menu titles by
 * login state, fills the left list, installs a toggle that reacts to opening and closing, sets up
 * the action bar home button and shows either the login or the logout block. The Context passed in
 * must be an Activity with an action bar whose layout holds the drawer, the list and both menu
 * blocks. The titles are fixed at construction, while the visible block is checked again each time
 * the drawer opens.
 */
package com.jalrotra.vello.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.model.ApplicationData;
import com.jalrotra.vello.model.Preferences;

public class NavigationDrawer {

	private DrawerLayout drawer;
	private ListView drawerList;

	private Activity activity;
	private ActionBarDrawerToggle toggle;

	private String[] menuTitles;


	public NavigationDrawer(Context mContext) {
		activity = (Activity) mContext;
		//Menu Titles
		Preferences session = ApplicationData.getInstance().getSessionPreferences();
		// A session plus a non-empty static access token counts as logged in and selects the
		// logout titles; anything else selects the login titles.
		if (session != null && Preferences.access_token != null && !Preferences.access_token.equals(""))
			menuTitles = activity.getResources().getStringArray(R.array.left_menu_array_logout);
		else
			menuTitles = activity.getResources().getStringArray(R.array.left_menu_array_login);

		//Drawer setup
		drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

		//Drawer Shadow
		// set a custom shadow that overlays the main content when the drawer opens
		drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(activity, R.layout.drawer_list_item, menuTitles));

		//Drawer Toggle
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		toggle = new ActionBarDrawerToggle(
				activity,                  /* host Activity */
				drawer,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.action_drawer_open,  /* 'open drawer' description for accessibility */
				R.string.action_drawer_close  /* 'close drawer' description for accessibility */
				) {
			@Override
			public void onDrawerClosed(View view) {
				activity.invalidateOptionsMenu();
			}
		
			@Override
			public void onDrawerOpened(View drawerView) {
				// On each open the list is raised and the login or logout block is checked again,
				// so a login change made since construction shows up.
				refreshDrawer();
				updateDrawer();
				activity.invalidateOptionsMenu();
			}
		};
	
		activity.getActionBar().setTitle("Vello");
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getActionBar().setHomeButtonEnabled(true);
		// Registering the toggle as the drawer listener is what makes the open and close callbacks
		// above run.
		drawer.setDrawerListener(toggle);
		refreshDrawer();
		updateDrawer();
	}

	public void refreshDrawer() {
		// Raises the list above its siblings in its parent so it draws over the main content.
		drawerList.bringToFront();
	}

	public void updateDrawer() {
		// Uses the static user id rather than the access token checked in the constructor. A
		// non-empty id shows the logout block and hides the login block; otherwise the reverse.
		if (Preferences.userid != null && !"".equals(Preferences.userid))
		{
			activity.findViewById(R.id.layout_menu_logout).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.layout_menu_login).setVisibility(View.GONE);
		} else {
			activity.findViewById(R.id.layout_menu_logout).setVisibility(View.GONE);
			activity.findViewById(R.id.layout_menu_login).setVisibility(View.VISIBLE);
		}
	}

	public void close() {
		drawer.closeDrawers();
	}

	public void open() {
		drawer.openDrawer(Gravity.START);
	}

	/* GETTERS & SETTERS */
	public ListView getDrawerList() {
		return drawerList;
	}

	public void setDrawerList(ListView drawerList) {
		// Only replaces the field; the adapter set in the constructor stays on the list that was
		// found then.
		this.drawerList = drawerList;
	}

	public String[] getMenuTitles() {
		return menuTitles;
	}

	public void setMenuTitles(String[] menuTitles) {
		// Only replaces the field; the adapter built in the constructor keeps the array it was
		// given.
		this.menuTitles = menuTitles;
	}

	public ActionBarDrawerToggle getToggle() {
		return toggle;
	}

	public void setToggle(ActionBarDrawerToggle toggle) {
		this.toggle = toggle;
	}
}
