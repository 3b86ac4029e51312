/*
 * Exercises the drawer's Explore pager and Friends list: accounts, Vellos and likes are set up
 * with direct server calls, then the test logs in, picks drawer entries by position and checks
 * grid cells, page switches, refreshes and failure handling. Friends rows come from FeedTest's
 * FakeContacts provider, which is emptied after every test so later tests start with no contacts.
 */
package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.ui.ExploreGridFragment;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;
import com.jalrotra.vello.util.networking.response.StatusResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The drawer's Explore and Friends screens.
 */
public class ExploreTest extends AppTestBase {

	@After
	public void forgetContacts() throws Exception {
		FeedTest.contacts();
	}

	/** Opens the drawer with the menu button and picks the entry at this position. */
	void drawer(int position) {
		click(R.id.img_menu);
		ListView items = activity.getNavDrawer().getDrawerList();
		// performItemClick needs a row view, so the adapter builds one for that position instead
		// of relying on the list's layout.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		settle();
	}

	ViewPager pager() {
		return (ViewPager) find(R.id.explore_page_grids_container);
	}

	/** The explore page's grid fragment (0 recency, 1 likes). */
	ExploreGridFragment page(int i) {
		return (ExploreGridFragment) pager().getAdapter().instantiateItem(pager(), i);
	}

	GridView grid(int i) {
		// Only the refresher's direct children are searched, by type rather than index; null if
		// none is a GridView.
		ViewGroup refresher = page(i).getGridRefresher();
		for (int c = 0; c < refresher.getChildCount(); c++)
			if (refresher.getChildAt(c) instanceof GridView)
				return (GridView) refresher.getChildAt(c);
		return null;
	}

	/** The text under the grid's cell: its recency or its like count. */
	String label(int page, int position) {
		ViewGroup cell = (ViewGroup) grid(page).getAdapter().getView(position, null, grid(page));
		// Relies on the cell layout: its second child is a group whose second child is the label
		// TextView.
		return ((TextView) ((ViewGroup) cell.getChildAt(1)).getChildAt(1)).getText().toString();
	}

	/** A tap (down, up) at the view's centre, delivered by the window as the framework does. */
	void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Window coordinates of the centre, because the events go to the decor view, which routes
		// them down by position.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN by 50 ms at the same point, so the gesture counts as a tap.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	@Test
	public void exploreShowsNewestAndMostLikedPages() throws Exception {
		EmailLoginRequestResponse me = newAccount("Nia"), ola = newAccount("Ola");
		// Both accounts like Ola's Vello, giving it 2 likes so it heads the likes page.
		String liked = makeVello(ola.access_token, "Liked");
		call("like", StatusResponse.class, me.access_token, liked);
		call("like", StatusResponse.class, ola.access_token, liked);
		// Made after the liked one, so it is newest and heads the recency page as "Just now".
		makeVello(me.access_token, "Newest");
		logIn(me.username);
		drawer(1);
		assertTrue(activity.isCurrentScreen("ExploreFragment"));
		// The pager gets its adapter asynchronously, once the explore data has come back.
		waitFor(() -> pager().getAdapter() != null);
		settle();
		// Baseline size of the recency grid, so exactly one new Vello can be detected after the
		// refresh.
		int count = grid(0).getAdapter().getCount();
		assertEquals("Just now", label(0, 0));
		assertEquals("2", label(1, 0));

		View header = find(R.id.explore_page_secondary_header);
		// Tapping the header switches between the two pages; the likes label is fully opaque while
		// its page shows.
		tap(header);
		assertEquals(1, pager().getCurrentItem());
		assertEquals(1f, find(R.id.explore_page_favorite_sort_container).getAlpha(), 0);
		tap(header);
		assertEquals(0, pager().getCurrentItem());
		// A drag from x 300 to x 20 moves to page 1, leaving the inactive recency label at half
		// opacity.
		FeedTest.drag(pager(), 300, 200, 20, 200);
		assertEquals(1, pager().getCurrentItem());
		assertEquals(0.5f, find(R.id.explore_page_recency_sort_container).getAlpha(), 0);
		FeedTest.drag(pager(), 20, 200, 300, 200);
		assertEquals(0, pager().getCurrentItem());

		String newer = makeVello(ola.access_token, "Even newer");
		// The refreshed recency page grows by one, and the new Vello, being newest, is cell 0.
		FeedTest.pullToRefresh(page(0).getGridRefresher());
		waitFor(() -> grid(0).getAdapter().getCount() == count + 1);
		((ViewGroup) grid(0).getAdapter().getView(0, null, grid(0))).getChildAt(0).performClick();
		settle();
		assertTrue(activity.isCurrentScreen("ExistingVelloFragment"));
		waitFor(() -> FeedTest.text(find(android.R.id.content), R.id.existing_vello_title).equals("Even newer"));
		// One thumbnail, for the single contribution the Vello was made with.
		waitFor(() -> ((ViewGroup) find(R.id.existing_vello_thumbnail_scroll)).getChildCount() == 1);
		activity.onBackPressed();
		// Back returns to explore, which comes back with the grid still at count + 1.
		waitFor(() -> pager().getAdapter() != null && grid(0).getAdapter().getCount() == count + 1);

		// Port 1 on loopback refuses connections, so this refresh fails and its spinner must stop.
		BaseActivity.setServerUrl("http://127.0.0.1:1");
		FeedTest.pullToRefresh(page(0).getGridRefresher());
		waitFor(() -> !page(0).getGridRefresher().isRefreshing());
	}

	@Test
	public void exploreKeepsOneSpinnerWhileLoadingAndDropsItOnFailure() throws Exception {
		logIn(newAccount("Rex").username);
		// The socket accepts connections but never answers, keeping the request pending so the
		// loading dialog stays up.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			BaseActivity.setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
			drawer(1);
			controller.pause().resume();
			// Pausing and resuming while loading must not leave a second dialog showing.
			assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		}
		// Closing the socket fails the request, which must dismiss the dialog.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void friendsListsContactsAndFiltersByName() throws Exception {
		// Cat has no e-mail (null), which his row must show as empty.
		FeedTest.contacts(new String[] { "1", "Zoe Park", "555 0111", "zoe@example.com" },
				new String[] { "2", "Al Zorn", "555 0112", "al@example.com" }, new String[] { "3", "Bob", "555 0113", "bob@example.com" },
				new String[] { "4", "Cat", "555 0114", null });
		logIn(newAccount("Pia").username);
		drawer(2);
		ListView list = (ListView) find(R.id.friends_list);
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Zoe Park", FeedTest.text(row, R.id.name_display));
		assertEquals("555 0111", FeedTest.text(row, R.id.number_display));
		assertEquals("zoe@example.com", FeedTest.text(row, R.id.email_display));
		// Row 3 is built reusing row 0's view, so the empty text proves the old e-mail is cleared.
		assertEquals("", FeedTest.text(list.getAdapter().getView(3, row, list), R.id.email_display));

		// Matching ignores case: "zO" keeps Zoe Park and Al Zorn, in that order.
		type(R.id.search_friends, "zO");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Al Zorn", FeedTest.text(list.getAdapter().getView(1, null, list), R.id.name_display));
		type(R.id.search_friends, "");
		assertEquals(4, list.getAdapter().getCount());
		click(R.id.friends_back);
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));
	}
}
