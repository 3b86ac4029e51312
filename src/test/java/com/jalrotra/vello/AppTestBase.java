package com.jalrotra.vello;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import android.widget.EditText;

import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.stubserver.StubServer;
import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.ui.UserVellosFragment;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;
import com.jalrotra.vello.util.networking.response.GreetResponse;
import com.jalrotra.vello.util.networking.response.StatusResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub server once and the app from its launcher activity for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;
	private static final AtomicInteger accounts = new AtomicInteger();
	protected static final String PASSWORD = "secret";
	protected BaseActivity activity;
	protected ActivityController<BaseActivity> controller;

	@Before
	public void startApp() {
		if (server == null)
			server = StubServer.start(0);
		BaseActivity.setServerUrl(server.url());
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		settle();
	}

	/** Runs the main looper and moves the clock on, so animations and delayed posts finish. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Waits for work on other threads (the server, ffmpeg) while running the main looper. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		settle();
	}

	/** Lets the drawer finish sliding (Robolectric never draws: its scroll is pumped here); true if open. */
	protected boolean drawerOpen() {
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) find(R.id.drawer_layout);
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(android.view.Gravity.START);
	}

	protected View find(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		assertTrue(find(id).performClick());
		settle();
	}

	protected void type(int id, String text) {
		((EditText) find(id)).setText(text);
	}

	/** Sends one of the app's server calls through BaseActivity.ApiCall and waits for its reply. */
	protected static <T extends StatusResponse> T call(String name, Class<T> type, Object... args) {
		final Object[] reply = new Object[1];
		ApiCallback callback = new ApiCallback() {
			public <R> void success(R arg) {
				reply[0] = arg;
			}

			public <R> void failure(R arg) {
				reply[0] = arg;
			}
		};
		try {
			BaseActivity.ApiCall(name, callback, type.newInstance(), type, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		waitFor(() -> reply[0] != null);
		return type.cast(reply[0]);
	}

	/** A new account on the stub server, with a unique e-mail. */
	protected static EmailLoginRequestResponse newAccount(String name) {
		String email = name.toLowerCase() + accounts.incrementAndGet() + "@example.com";
		return call("signuprequest", EmailLoginRequestResponse.class, "0", name, email, "5550100", PASSWORD);
	}

	/** Logs in as a user would: start button, connect panel, login panel; ends on the feed's first reply. */
	protected void logIn(String email) {
		click(R.id.start);
		click(R.id.auth_connect_view_login_button);
		type(R.id.auth_login_view_email_field, email);
		type(R.id.auth_login_view_password_field, PASSWORD);
		click(R.id.auth_login_view_submit_button);
		waitFor(() -> activity.isCurrentScreen("UserVellosFragment") && greets() != null);
	}

	/** The Vellos of the feed's current reply, null until it has one. */
	protected static Greet[] greets() {
		UserVellosFragment feed = UserVellosFragment.currentInstance();
		return feed.getCurrentResponse() == null ? null : feed.getCurrentResponse().data.greets;
	}

	/** Runs ffmpeg (Debian's) with these arguments and fails the test if it fails. */
	protected static File ffmpeg(File out, String... args) {
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg";
		cmd[1] = "-y";
		cmd[2] = "-loglevel";
		cmd[3] = "error";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 1] = out.getAbsolutePath();
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
			String log = new String(p.getInputStream().readAllBytes());
			assertTrue(log, p.waitFor() == 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out;
	}

	/** A short test video with a key frame every 5 frames, as the recorder would have written. */
	protected static File testVideo(File out, double seconds) {
		return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=64x64:r=25", "-g", "5", "-pix_fmt", "yuv420p",
				"-c:v", "libx264");
	}

	/**
	 * Puts a Vello with one completed contribution on the server through the app's calls, as the
	 * upload does; returns its id.
	 */
	protected static String makeVello(String token, String title) throws Exception {
		GreetResponse greet = call("creategreet", GreetResponse.class, token, "1");
		call("uploadtitle", GreetResponse.class, token, greet.greetid, title);
		complete(token, greet.contributionid);
		return greet.greetid;
	}

	/** Adds a completed contribution to a Vello through the app's calls; returns its id. */
	protected static String addContribution(String token, String greetId) throws Exception {
		String id = call("createcontribution", GreetResponse.class, token, greetId, "1").contributionid;
		complete(token, id);
		return id;
	}

	/** Uploads a preview image and one clip for the contribution, then completes it. */
	private static void complete(String token, String contributionId) throws Exception {
		String pkg = call("createpkg", GreetResponse.class, token, contributionId).packageid;
		File dir = java.nio.file.Files.createTempDirectory("vello").toFile();
		File image = ffmpeg(new File(dir, "preview.jpg"), "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1");
		File clip = testVideo(new File(dir, "clip.mp4"), 1);
		call("uploadimage", GreetResponse.class, new retrofit.mime.TypedFile("image/jpeg", image),
				new retrofit.mime.TypedString(contributionId), new retrofit.mime.TypedString(token));
		call("uploadclip", GreetResponse.class, new retrofit.mime.TypedFile("video/mp4", clip),
				new retrofit.mime.TypedString(pkg), new retrofit.mime.TypedString(token),
				new retrofit.mime.TypedString("1"), new retrofit.mime.TypedString("0"));
		assertTrue(call("readypackage", GreetResponse.class, token, pkg).status.equals("100"));
		assertTrue(call("completecontribution", GreetResponse.class, token, contributionId).status.equals("100"));
	}
}
