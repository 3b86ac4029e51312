/*
 * Drives the Vello screen end to end against the test server. Each test creates accounts and
 * Vellos through direct server calls, logs in, then opens a feed row by tapping its preview image.
 * open scrolls the feed until that row exists, and load also waits for the screen's thumbnail
 * strip, which strip and thumbnail index by contribution order. The checks read views,
 * Robolectric's shadows of the video player and of toasts, and the server's own answers via
 * contributions, so each outcome is confirmed both on screen and on the server.
 */
package com.jalrotra.vello;

import static com.jalrotra.vello.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;
import com.jalrotra.vello.util.networking.response.GetGreetDataResponse;
import com.jalrotra.vello.util.networking.response.StatusResponse;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The Vello screen opened from the feed: playback, thumbnails, removing a contribution, deleting.
 */
public class VelloScreenTest extends AppTestBase {

	/**
	 * Runs after every test and calls FeedTest.contacts with no rows;
	 * deletesOnlyTheOriginatorsVello passes it one contact row before logging in.
	 */
	@After
	public void forgetContacts() throws Exception {
		FeedTest.contacts();
	}

	/** Taps the thumbnail of the feed's row at this position. */
	void open(int position) {
		ListView list = (ListView) find(R.id.list_vellos);
		// ListView holds views only for rows it has laid out, so this keeps moving the selection
		// (one past the position) until a child tagged with the position exists; the int tag is
		// matched as a boxed Integer.
		waitFor(() -> {
			list.setSelection(position + 1);
			return list.findViewWithTag(position) != null;
		});
		list.findViewWithTag(position).findViewById(R.id.img_vello_preview).performClick();
		settle();
	}

	/** Opens the feed's Vello at this position and waits for its thumbnails. */
	void load(int position) {
		open(position);
		// Thumbnails join the strip after the screen opens, so an empty strip means the Vello's
		// data hasn't been shown yet.
		waitFor(() -> strip().getChildCount() > 0);
	}

	ViewGroup strip() {
		return (ViewGroup) find(R.id.existing_vello_thumbnail_scroll);
	}

	ViewGroup thumbnail(int i) {
		return (ViewGroup) strip().getChildAt(i);
	}

	String[] contributions(String token, String greetId) {
		GetGreetDataResponse reply = call("getgreetdata", GetGreetDataResponse.class, token, greetId);
		// A Vello the server no longer has replies with null data, which gives an empty array
		// rather than a null; otherwise the ids keep the server's order, so index 0 is the
		// contribution made along with the Vello.
		return reply.data == null ? new String[0] : Arrays.stream(reply.data.getContributionsArray()).map(c -> c.getId()).toArray(String[]::new);
	}

	@Test
	public void playsTheContributionsInOrderAndDownloadsThem() throws Exception {
		EmailLoginRequestResponse me = newAccount("Gil"), hal = newAccount("Hal");
		String id = makeVello(hal.access_token, "Hal's party");
		// makeVello's own contribution is index 0 and Gil's becomes index 1, which fixes the
		// thumbnail order checked below.
		String theirs = contributions(hal.access_token, id)[0], mine = addContribution(me.access_token, id);
		logIn(me.username);
		load(0);
		assertEquals("Hal's party", text(find(android.R.id.content), R.id.existing_vello_title));
		assertEquals("Hal", text(find(android.R.id.content), R.id.landing_page_originator_display_name));
		// Gil isn't the originator, so the delete icon stays hidden.
		assertEquals(View.GONE, find(R.id.img_delete).getVisibility());
		// Hal's thumbnail holds just its image, while Gil's own one also carries a remove icon.
		assertEquals(1, thumbnail(0).getChildCount());
		assertEquals(2, thumbnail(1).getChildCount()); // with its remove icon
		// Alpha marks the playing clip: 1 for the current thumbnail, 0.5 for the others.
		assertEquals(1f, thumbnail(0).getChildAt(0).getAlpha(), 0);
		assertEquals(0.5f, thumbnail(1).getChildAt(0).getAlpha(), 0);

		VideoClipsPlayer player = (VideoClipsPlayer) find(R.id.existing_vello_video);
		// The first clip plays straight from the server's video URL before any local copy exists.
		assertEquals(server.url() + "/contribution-asset/getvideo?contributionid=" + theirs + "&filetype=mp4",
				shadowOf(player).getVideoURIString());
		// Once both files from Helper.getTrimmedFile exist, ending the first clip by hand must
		// move playback to the second clip's local file and swap the alphas.
		waitFor(() -> Helper.getTrimmedFile(1, theirs).exists() && Helper.getTrimmedFile(1, mine).exists());
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertEquals(Helper.getTrimmedFile(1, mine).getAbsolutePath(), shadowOf(player).getVideoPath());
		assertTrue(player.isPlaying());
		assertEquals(0.5f, thumbnail(0).getChildAt(0).getAlpha(), 0);
		assertEquals(1f, thumbnail(1).getChildAt(0).getAlpha(), 0);

		// Tapping a thumbnail jumps back to that clip and makes it the opaque one again.
		thumbnail(0).getChildAt(0).performClick();
		assertEquals(Helper.getTrimmedFile(1, theirs).getAbsolutePath(), shadowOf(player).getVideoPath());
		assertEquals(1f, thumbnail(0).getChildAt(0).getAlpha(), 0);

		click(R.id.img_share);
		assertTrue(FeedTest.sharedText(activity).contains("“Hal's party”. Watch it and add a clip of your own here: " + server.url() + "/v/" + id));
	}

	@Test
	public void removesOnlyTheUsersOwnContribution() throws Exception {
		EmailLoginRequestResponse me = newAccount("Ivy"), jon = newAccount("Jon");
		String id = makeVello(jon.access_token, "Jon's");
		String mine = addContribution(me.access_token, id);
		logIn(me.username);
		load(0);
		// Child 1 of the user's own thumbnail is its remove icon.
		thumbnail(1).getChildAt(1).performClick();
		settle();
		assertEquals(View.VISIBLE, find(R.id.remove_contribution_options).getVisibility());
		click(R.id.dontremove_option);
		assertEquals(View.GONE, find(R.id.remove_contribution_options).getVisibility());
		// Still two contributions on the server, so declining sent no removal.
		assertEquals(2, contributions(me.access_token, id).length);

		thumbnail(1).getChildAt(1).performClick();
		settle();
		find(R.id.remove_option).performClick();
		// After confirming, a third child appears whose first view reads REMOVED, shown before the
		// thumbnail leaves the strip.
		assertEquals("REMOVED", ((TextView) ((ViewGroup) thumbnail(1).getChildAt(2)).getChildAt(0)).getText().toString());
		// The strip drops to one thumbnail only after the removal has gone through.
		waitFor(() -> strip().getChildCount() == 1);
		assertEquals("Removed contribution.", ShadowToast.getTextOfLatestToast());
		assertFalse(Arrays.asList(contributions(me.access_token, id)).contains(mine));
	}

	@Test
	public void leftWhileLoadingTheScreenIgnoresTheLateReply() throws Exception {
		EmailLoginRequestResponse me = newAccount("Lia");
		makeVello(me.access_token, "Late");
		logIn(me.username);
		ListView list = (ListView) find(R.id.list_vellos);
		// Clicked directly rather than through open, so no settle runs and back is pressed while
		// the screen's data is still unanswered.
		list.findViewWithTag(0).findViewById(R.id.img_vello_preview).performClick();
		activity.onBackPressed();
		long end = System.currentTimeMillis() + 1000;
		// A full second lets the late reply arrive; the feed must still be the current screen
		// afterwards.
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));
	}

	@Test
	public void aVelloWithNoContributionsLeavesTheScreen() throws Exception {
		EmailLoginRequestResponse me = newAccount("Kai");
		String id = makeVello(me.access_token, "Soon empty");
		logIn(me.username);
		// Removed on the server after login, so the feed still lists the Vello but its data now
		// comes back with no contributions.
		call("removecontribution", StatusResponse.class, me.access_token, contributions(me.access_token, id)[0]);
		open(0);
		waitFor(() -> !activity.isCurrentScreen("ExistingVelloFragment"));
		// The feed it passed through asked for its list again: its reply is awaited here, not in
		// a later test whose activity is another.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void deletesOnlyTheOriginatorsVello() throws Exception {
		EmailLoginRequestResponse me = newAccount("Kim"), lou = newAccount("Lou");
		String theirs = makeVello(lou.access_token, "Lou's");
		// Waiting over a second gives the two Vellos different creation times, so Kim's newer one
		// is row 0 and Lou's is row 1.
		Thread.sleep(1100);
		String mine = makeVello(me.access_token, "Old one");
		// Listing Lou as a contact puts Lou's Vello into Kim's feed.
		FeedTest.contacts(new String[] { "1", "Lou", "555 0120", lou.username });
		logIn(me.username);

		load(1);
		assertEquals(View.GONE, find(R.id.img_delete).getVisibility());
		// performClick works on a gone view, so the delete request still reaches the server, which
		// refuses a non-originator.
		find(R.id.img_delete).performClick(); // the hidden icon: the server still refuses
		settle();
		click(R.id.delete_option);
		waitFor(() -> "Unable to delete Vello.".equals(ShadowToast.getTextOfLatestToast()));
		activity.onBackPressed();
		settle();

		load(0);
		assertEquals(View.VISIBLE, find(R.id.img_delete).getVisibility());
		click(R.id.img_delete);
		assertEquals(View.VISIBLE, find(R.id.delete_options).getVisibility());
		find(R.id.delete_option).performClick();
		View deleting = find(R.id.layout_deleting);
		// Task by task, so the overlay is seen before the server's reply closes the screen.
		for (int i = 0; i < 1000 && deleting.getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, deleting.getVisibility());
		waitFor(() -> activity.isCurrentScreen("UserVellosFragment"));
		assertEquals("Vello deleted.", ShadowToast.getTextOfLatestToast());
		// Waits until the reloaded feed holds only Lou's Vello.
		waitFor(() -> greets().length == 1);
		assertEquals(theirs, greets()[0].getId());
		// Kim's deleted Vello no longer has any data on the server.
		assertEquals(null, call("getgreetdata", GetGreetDataResponse.class, me.access_token, mine).data);
	}

	@Test
	public void offlineShowsTheMessageAndSendsNothing() throws Exception {
		EmailLoginRequestResponse me = newAccount("Mo");
		String id = makeVello(me.access_token, "Quiet");
		logIn(me.username);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app treats itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		View row = find(R.id.list_vellos).findViewWithTag(0);
		row.findViewById(R.id.feed_like_option).performClick();
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		// The like icon keeps its unliked drawable when the like can't be sent.
		assertEquals(R.drawable.unliked_teal, FeedTest.drawable(row, R.id.feed_like_option));
		// Resetting before each action keeps an earlier toast from satisfying the next check.
		ShadowToast.reset();
		FeedTest.pullToRefresh(find(R.id.refresher));
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());

		// The feed was loaded before going offline, so its row can still be opened.
		open(0);
		ShadowToast.reset();
		click(R.id.img_delete);
		click(R.id.delete_option);
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Leaving by the screen's back button also reports being offline.
		click(R.id.landing_page_back);
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		// No like reached the server.
		assertEquals("0", FeedTest.likes(me.access_token, id));
	}
}
