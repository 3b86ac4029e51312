/*
 * Covers the logged-in feed: FakeContacts replaces the device contacts provider so FriendsHandler
 * reads chosen people, and static helpers read rows, drawables, server like counts and share
 * intents, and drive pull-to-refresh and drags. Tests build Vellos with server calls, log in, then
 * check row order and labels, like toggling against the server, the preview player and share text,
 * failure toasts, and that each row appears while scrolling. ExploreTest reuses these helpers, and
 * contacts() runs with no rows after every test.
 */
package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.util.FriendsHandler;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;
import com.jalrotra.vello.util.networking.response.GetGreetDataResponse;
import com.jalrotra.vello.util.networking.response.GreetResponse;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The feed: contacts, getmyfeed, its rows and thumbnails, likes, sharing and the preview player.
 */
public class FeedTest extends AppTestBase {

	/** The device's contacts, rows of {id, name, number, e-mail}, for FriendsHandler's three queries. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * Static so contacts() can set the rows before the provider is built and query reads them
		 * later; empty by default.
		 */
		static String[][] people = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone queries get the number, e-mail queries the address and any other URI the name;
			// the projection must name exactly two columns, since each row holds the id and that
			// one value.
			int column = uri.equals(Phone.CONTENT_URI) ? 2 : uri.equals(Email.CONTENT_URI) ? 3 : 1;
			MatrixCursor c = new MatrixCursor(projection);
			// A null e-mail stays null in the cursor, as for a contact with no address.
			for (String[] p : people)
				c.addRow(new Object[] { p[0], p[column] });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Puts these people in the device's contacts and drops the friends the app read before. */
	static void contacts(String[]... people) throws Exception {
		FakeContacts.people = people;
		// Registered under the contacts authority, so ContactsContract URIs resolve to
		// FakeContacts.
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(FakeContacts.class).create(info);
		for (String name : new String[] { "mFriends", "velloaccountids" }) {
			// Both fields are private statics of FriendsHandler, hence reflection and a null
			// target in set.
			Field f = FriendsHandler.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void forgetContacts() throws Exception {
		contacts();
	}

	/** The laid-out row of the feed's item at this position. */
	View row(int position) {
		ListView list = (ListView) find(R.id.list_vellos);
		// The adapter has one item beyond the Vellos (see count - 1 in the last test); selecting
		// position + 1 brings the wanted row into the laid-out range.
		list.setSelection(position + 1);
		settle();
		// Rows are tagged with their data position; null if that row is not laid out.
		return list.findViewWithTag(position);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int drawable(View row, int id) {
		// Robolectric records the resource id a drawable was created from, so icons compare to
		// R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String likes(String token, String greetId) {
		// Reads the count from the server, independent of what the row shows.
		return call("getgreetdata", GetGreetDataResponse.class, token, greetId).data.getLikes();
	}

	/** The e-mail text of the share chooser the app started last. */
	static String sharedText(BaseActivity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent sits inside the chooser's EXTRA_INTENT.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Pull to refresh: the gesture is the support library's; this shows its spinner and runs the listener the app gave it. */
	static void pullToRefresh(View layout) throws Exception {
		((SwipeRefreshLayout) layout).setRefreshing(true);
		// The listener field is private, so it is found by type; setRefreshing alone never calls
		// it.
		for (Field f : SwipeRefreshLayout.class.getDeclaredFields())
			if (f.getType() == SwipeRefreshLayout.OnRefreshListener.class) {
				f.setAccessible(true);
				((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
			}
		settle();
	}

	/** A finger dragged slowly from (x0, y0) to (x1, y1) on the view, then lifted. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten MOVE events 100 ms apart, evenly spaced; from x 300 to x 20 each step moves 28 px.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		// Lifted 100 ms after the last move, at the end point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	@Test
	public void feedShowsOwnAndContactsVellosNewestUpdateFirstAndTogglesLikes() throws Exception {
		EmailLoginRequestResponse me = newAccount("Ann"), ben = newAccount("Ben"), cy = newAccount("Cy");
		String mine = makeVello(me.access_token, "Mine");
		makeVello(cy.access_token, "Not a contact's");
		// The sleep puts Ben's Vello over a second later than the others, so it sorts first by
		// update time.
		Thread.sleep(1100);
		makeVello(ben.access_token, "Ben's");
		// Ben's contact e-mail is his account username, linking contact and account; Dee's address
		// belongs to no account.
		contacts(new String[] { "1", "Ben", "555 0101", ben.username }, new String[] { "2", "Dee", "555 0102", "dee@example.com" });
		logIn(me.username);
		// Two Vellos, mine and Ben's; Cy is not a contact, so his is left out.
		assertEquals(2, greets().length);
		assertEquals("Ben's", text(row(0), R.id.txt_vello_title));
		assertEquals("Ben created", text(row(0), R.id.txt_action_name));
		// The thumbnail loads asynchronously; once set, the row must show that same bitmap.
		waitFor(() -> greets()[0].getThumbnail() != null);
		ImageView preview = (ImageView) row(0).findViewById(R.id.img_vello_preview);
		assertSame(greets()[0].getThumbnail(), ((BitmapDrawable) preview.getDrawable()).getBitmap());

		// A like is an update: after it and a reload, the user's own Vello comes first, liked.
		assertEquals("You created", text(row(1), R.id.txt_action_name));
		// The sleep puts the like over a second after Ben's Vello, so after the reload mine sorts
		// first.
		Thread.sleep(1100);
		row(1).findViewById(R.id.feed_like_option).performClick();
		// The icon turns liked at once, before the server confirms.
		assertEquals(R.drawable.liked_teal, drawable(row(1), R.id.feed_like_option));
		waitFor(() -> likes(me.access_token, mine).equals("1"));
		pullToRefresh(find(R.id.refresher));
		waitFor(() -> greets()[0].getId().equals(mine));
		// The reload's reply must also stop the refresh spinner.
		assertFalse(((SwipeRefreshLayout) find(R.id.refresher)).isRefreshing());
		assertEquals("1", greets()[0].getLikes());
		assertEquals(R.drawable.liked_teal, drawable(row(0), R.id.feed_like_option));
		// A second tap unlikes: the icon reverts and the server count returns to 0.
		row(0).findViewById(R.id.feed_like_option).performClick();
		assertEquals(R.drawable.unliked_teal, drawable(row(0), R.id.feed_like_option));
		waitFor(() -> likes(me.access_token, mine).equals("0"));
	}

	@Test
	public void rowSharesAndPlaysAPreviewWhenScrollingStops() throws Exception {
		EmailLoginRequestResponse me = newAccount("Eve");
		String id = makeVello(me.access_token, "Picnic");
		logIn(me.username);
		// A 50 px upward drag; when it ends the list is at rest, and the row tagged 0 gets a
		// preview player.
		drag(find(R.id.list_vellos), 100, 300, 100, 250);
		View row = find(R.id.list_vellos).findViewWithTag(0);
		VideoClipsPlayer player = (VideoClipsPlayer) row.findViewById(R.id.feed_vello_preview).findViewWithTag("player");
		String contribution = greets()[0].getContributionsArray()[0].getId();
		// The player plays the first contribution's mp4 from the stub server.
		assertEquals(server.url() + "/contribution-asset/getvideo?contributionid=" + contribution + "&filetype=mp4",
				shadowOf(player).getVideoURIString());
		// onPrepared is fired by hand through the shadow's stored listener, and playback must then
		// start.
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		assertTrue(player.isPlaying());

		// Paused and resumed, the list comes to rest on the same row: it still has one player.
		controller.pause().resume();
		drag(find(R.id.list_vellos), 100, 300, 100, 250);
		ViewGroup preview = (ViewGroup) row.findViewById(R.id.feed_vello_preview);
		int players = 0;
		for (int i = 0; i < preview.getChildCount(); i++)
			if ("player".equals(preview.getChildAt(i).getTag()))
				players++;
		assertEquals(1, players);

		row.findViewById(R.id.img_share).performClick();
		// The share text embeds the title and the server's /v/ link for this Vello.
		assertEquals("Hi! I made a Vello called “Picnic”. Watch it and add a clip of your own here: " + server.url() + "/v/" + id
				+ "\n\nSee you in the Vello!", sharedText(activity));
	}

	@Test
	public void failedFeedCallToasts() throws Exception {
		logIn(newAccount("Fay").username);
		// Port 1 on loopback refuses connections, so the refresh fails.
		BaseActivity.setServerUrl("http://127.0.0.1:1");
		pullToRefresh(find(R.id.refresher));
		waitFor(() -> "Unable to load feed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));
		assertFalse(((SwipeRefreshLayout) find(R.id.refresher)).isRefreshing());

		// A feed opened from the drawer that never loads: no spinner left, and the list shown.
		ShadowToast.reset();
		click(R.id.img_menu);
		ListView items = activity.getNavDrawer().getDrawerList();
		// Position 0 is the feed entry; choosing it reloads the feed through the refusing URL.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		waitFor(() -> "Unable to load feed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1f, find(R.id.list_vellos).getAlpha(), 0);
	}

	@Test
	public void feedShowsEveryVelloAsItScrolls() throws Exception {
		EmailLoginRequestResponse me = newAccount("Gus");
		// Thirteen Vellos with no title, image or clip, there only to fill the list.
		for (int n = 0; n < 13; n++) {
			GreetResponse greet = call("creategreet", GreetResponse.class, me.access_token, "1");
			call("completecontribution", GreetResponse.class, me.access_token, greet.contributionid);
		}
		logIn(me.username);
		for (int position = 0; position < 13; position++)
			assertTrue("row " + position, row(position) != null);
		// The adapter counts one item beyond the 13 Vellos.
		assertEquals(13, ((ListView) find(R.id.list_vellos)).getAdapter().getCount() - 1);
	}
}
