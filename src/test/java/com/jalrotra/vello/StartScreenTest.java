/*
 * Checks the signed-out start screen and the navigation drawer, signed out and signed in. The
 * drawer is opened by the home menu item, the menu image or the explore toggle. Rows are read from
 * its list adapter and tapped by text. Each pick must close the drawer and open the matching
 * screen.
 */
package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.jalrotra.vello.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class StartScreenTest extends AppTestBase {

	@Test
	public void startButtonOpensTheConnectPanelWhenSignedOut() {
		assertTrue(BaseActivity.getInstance().isCurrentScreen("AuthenticationFragment"));
		assertEquals(View.VISIBLE, find(R.id.start).getVisibility());
		View panels = find(R.id.login_fragment);
		// Signed out, the panels sit at least their full height below their place, so none shows.
		assertTrue(panels.getTranslationY() >= panels.getHeight());
		click(R.id.start);
		assertEquals(View.VISIBLE, find(R.id.auth_connect_view).getVisibility());
		// Start slides the panels up just far enough to show the connect view. The offset is the
		// panels' height minus that view's height, within 1 px.
		assertEquals(panels.getHeight() - find(R.id.auth_connect_view).getHeight(), panels.getTranslationY(), 1f);
	}

	@Test
	public void signedOutDrawerOffersHomeAndLogIn() {
		openByHomeButton();
		// Signed out, Home is the only row, and the footer offers log in, not log out.
		assertEquals("[Home]", rows());
		assertEquals(View.VISIBLE, find(R.id.layout_menu_login).getVisibility());
		assertEquals(View.GONE, find(R.id.layout_menu_logout).getVisibility());
		click(R.id.layout_menu_login);
		assertFalse(drawerOpen());
		assertTrue(activity.isCurrentScreen("EmailLoginFragment"));
		openByHomeButton();
		pick("Home");
		assertTrue(activity.isCurrentScreen("AuthenticationFragment"));
	}

	@Test
	public void signedInDrawerRowsOpenTheirScreens() {
		logIn(newAccount("Drawer").username);
		View menu = find(R.id.img_menu);
		click(R.id.img_menu);
		assertTrue(drawerOpen());
		// While the drawer is open, the menu image moves 8 dp left, 8 times the density in pixels,
		// and returns to 0 on close.
		assertEquals(-8 * activity.getResources().getDisplayMetrics().density, menu.getTranslationX(), 1);
		activity.getNavDrawer().close();
		assertFalse(drawerOpen());
		assertEquals(0, menu.getTranslationX(), 0);
		click(R.id.img_menu);
		assertTrue(drawerOpen());
		// Signed in, the rows are replaced, not extended: Home is not among them.
		assertEquals("[My Vellos, Explore, Friends]", rows());
		assertEquals(View.VISIBLE, find(R.id.layout_menu_logout).getVisibility());
		assertEquals(View.GONE, find(R.id.layout_menu_login).getVisibility());
		pick("Explore");
		assertTrue(activity.isCurrentScreen("ExploreFragment"));
		click(R.id.explore_page_menu_toggle);
		assertTrue(drawerOpen());
		pick("Friends");
		assertTrue(activity.isCurrentScreen("FriendsFragment"));
		openByHomeButton();
		pick("My Vellos");
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));
	}

	private void openByHomeButton() {
		// The home item goes through the activity's own menu handler, which must report it
		// handled.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(drawerOpen());
	}

	private String rows() {
		ListView list = (ListView) find(R.id.left_drawer);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		return "[" + s + "]";
	}

	/** Taps the drawer row with this title; the drawer closes and the row's screen opens. */
	private void pick(String title) {
		// Taps the first row whose text contains the title, so a title that is part of an earlier
		// row's title would pick that row.
		shadowOf((ListView) find(R.id.left_drawer)).clickFirstItemContainingText(title);
		assertFalse(drawerOpen());
	}
}
