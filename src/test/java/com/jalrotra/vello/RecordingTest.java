/*
 * Drives the app through recording a Vello, trimming, reviewing, uploading, publishing, sharing
 * and adding a clip, and runs FFMpegService directly for its crop and trim commands. The helpers
 * stand in for the device. loadCamera fires the preview surface and writes a test video where the
 * recorder would write it. hold presses the record panel with real touch events and sleeps. trim
 * feeds each started service intent through FFMpegService. upload waits for the greet's share URL.
 * loadCamera must run before any hold that should record, and again after each flip. Results are
 * checked on screen and through the server via call and get.
 */
package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.ui.CameraFragment;
import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;
import com.jalrotra.vello.util.networking.response.GetGreetDataResponse;
import com.jalrotra.vello.widget.CameraView;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording a Vello, trimming its clips with ffmpeg, reviewing, uploading, publishing and sharing
 * it, adding a clip to it; and the crop service.
 */
public class RecordingTest extends AppTestBase {

	/**
	 * Set for each test by the setup: token authorizes the direct server calls, and email is the
	 * account that logIn signs in.
	 */
	private String token, email;

	/**
	 * Each test gets a fresh account and exactly two cameras. The old camera info is cleared first
	 * so entries from an earlier test do not remain.
	 */
	@Before
	public void newAccountAndTwoCameras() {
		EmailLoginRequestResponse account = newAccount("Rec");
		token = account.access_token;
		email = account.username;
		ShadowCamera.clearCameraInfo();
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			// The camera id registered is the facing constant itself, so getLastOpenedCameraId can
			// be compared with CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	@Test
	public void recordsClipsAndFlipsTheCamera() {
		logIn(email);
		click(R.id.img_camera); // the feed's header camera
		CameraFragment camera = loadCamera();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

		// Child 4 is the next button. With nothing recorded yet it only shows the hint toast.
		click(camera, 4);
		assertEquals("Hold to start recording!", ShadowToast.getTextOfLatestToast());

		// Progress counts milliseconds of recording, up to 10000. A 300 ms hold must add at least
		// 250, which allows 50 ms of start lag.
		int before = progress(camera).getProgress();
		hold(camera, 300);
		assertTrue(progress(camera).getProgress() >= before + 250);

		// Child 5 flips the camera. The flip moves recording to session 1, and the reloaded camera
		// is the front one.
		click(camera, 5);
		assertEquals(1, camera.getRecordingSessionNumber());
		loadCamera();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void holdingPastTenSecondsFinishesTheRecording() {
		startVello();
		CameraFragment camera = loadCamera();
		long t = SystemClock.uptimeMillis();
		// Only the press is sent, never the release, so the ten-second limit rather than the
		// finger ends the clip.
		child(camera, 2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The wait is real time plus a looper idle, as in hold, so 10100 ms passes the 10000 ms
		// cap.
		sleep(10100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.light_fade_overlay).getVisibility());
		assertEquals(10000, progress(camera).getProgress());
	}

	@Test
	public void trimsEachClipThenOpensTheReview() throws Exception {
		startVello();
		CameraFragment camera = record();
		click(camera, 4);
		assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.light_fade_overlay).getVisibility());
		// Runs both trims. Each trimmed clip's length must match its marker's duration within a
		// quarter second; clip n belongs to marker n - 1.
		trim(camera);
		assertTrue(activity.isCurrentScreen("VideoReviewFragment"));
		Contribution contribution = camera.getGreet().getLatestContribution();
		assertEquals(2, contribution.getClipMarkers().size());
		assertEquals(2, Helper.dirVideoCount(Helper.getLocalContributionFolder(contribution.getId())));
		for (int n = 1; n <= 2; n++)
			assertEquals(contribution.getClipMarkers().get(n - 1).getDurationInSeconds(),
					seconds(Helper.getTrimmedFile(n, contribution.getId())), 0.25);
	}

	@Test
	public void closeOffersCancelAndRestart() {
		startVello();
		CameraFragment camera = CameraFragment.getCurrentInstance();
		// Start over makes a new camera that still creates, not adds, and a new greet with a
		// different id.
		CameraFragment again = startOver();
		assertEquals("create", again.getArguments().getString("action"));
		assertTrue(activity.isCurrentScreen("CameraFragment"));
		loadCamera();
		assertNotEquals(camera.getGreet().getId(), again.getGreet().getId());

		// Child 3 is close. Cancelling returns to the user's Vellos and removes the session 0
		// recording file, but the recording directory keeps its .nomedia marker.
		click(again, 3);
		click(R.id.cancel_option);
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));
		assertFalse(Helper.getRecordingFile(again.getGreet(), 0).exists());
		assertTrue(new File(Helper.getRecordingDirectory(), ".nomedia").exists());
	}

	@Test
	public void leavingBeforeTheCameraRecordsStopsItsPolling() {
		startVello();
		CameraFragment camera = CameraFragment.getCurrentInstance();
		hold(camera, 200); // its camera has not loaded: nothing records, and the progress keeps polling
		click(camera, 3);
		click(R.id.cancel_option);
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));
		// Walks the main looper's private message list by reflection. No pending callback may
		// belong to CameraFragment or to any of its inner or anonymous classes, whose names share
		// its name as prefix.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
			assertFalse("the left camera still polls", m.getCallback() != null && m.getCallback().getClass().getName().startsWith(CameraFragment.class.getName()));
	}

	@Test
	public void uploadsTheTitledVelloAndOpensThePublishScreen() throws Exception {
		startVello();
		CameraFragment camera = recordAndTrim();
		// Done without a title only toasts and stays on the review.
		click(R.id.img_done);
		assertEquals("Title your Vello!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isCurrentScreen("VideoReviewFragment"));

		Greet greet = upload(camera, "Beach day");
		assertTrue(activity.isCurrentScreen("PublishFragment"));
		// The share address is the server URL plus /v/ and the greet id.
		assertEquals(server.url() + "/v/" + greet.getId(), greet.getShareUrl());
		Greet stored = call("getgreetdata", GetGreetDataResponse.class, token, greet.getId()).data;
		assertEquals("Beach day", stored.getTitle());
		assertEquals(1, stored.getContributionsArray().length);
		String id = stored.getContributionsArray()[0].getId();
		assertEquals(greet.getLatestContributionId(), id);
		// The uploaded preview image must decode to a bitmap 480 pixels wide.
		byte[] preview = get("getpreviewimage", id);
		assertEquals(480, BitmapFactory.decodeByteArray(preview, 0, preview.length).getWidth());
		File video = File.createTempFile("joined", ".mp4");
		Files.write(video.toPath(), get("getvideo", id));
		// The server's joined video must last as long as the two trimmed clips together, within
		// 0.1 s.
		assertEquals(seconds(Helper.getTrimmedFile(1, id)) + seconds(Helper.getTrimmedFile(2, id)), seconds(video), 0.1);
	}

	@Test
	public void reviewAndFacebookScreensOutliveARecreation() throws Exception {
		startVello();
		CameraFragment camera = recordAndTrim();
		// Recreated once on the review and once on the Facebook screen. Each screen must come
		// back, and the post text must still hold the share URL.
		recreate();
		assertTrue(activity.isCurrentScreen("VideoReviewFragment"));
		Greet greet = upload(camera, "Turned");
		click(R.id.share_facebook);
		recreate();
		assertTrue(activity.isCurrentScreen("FacebookShareFragment"));
		assertTrue(((EditText) find(R.id.post_text)).getText().toString().contains(greet.getShareUrl()));
	}

	@Test
	public void aFailedClipUploadIsShown() throws Exception {
		startVello();
		CameraFragment camera = record();
		click(camera, 4);
		trim(camera);
		String id = camera.getGreet().getLatestContributionId();
		// The preview image path is the recording directory, then the contribution id as a folder,
		// then the id with a .jpg suffix.
		File image = new File(Helper.getRecordingDirectory() + id + "/" + id + ".jpg");
		// Task by task until the package is made and the preview image goes up; its reply then
		// sends the clips, to a server that is gone.
		while (!image.exists()) {
			sleep(5);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The address is swapped only after the image exists, so the earlier requests still reach
		// the working server and only the clip upload fails.
		BaseActivity.setServerUrl("http://127.0.0.1:1");
		waitFor(() -> "Unable to upload Vello.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void publishSharesTheAddressAndPlaysTheNewVello() throws Exception {
		startVello();
		Greet greet = upload(recordAndTrim(), "Party");
		click(R.id.share_button);
		// The share button starts a chooser; the send intent with the text is the chooser's
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(greet.getShareUrl()));

		click(R.id.whats_next_finished);
		assertTrue(activity.isCurrentScreen("ExistingVelloFragment"));
		VideoClipsPlayer player = (VideoClipsPlayer) find(R.id.existing_vello_video);
		// After publishing, the Vello plays from the local trimmed files, clip 1 first, and two
		// clips in all.
		assertTrue(player.isPlayingLocally());
		assertEquals(Helper.getTrimmedFile(1, greet.getLatestContributionId()).getAbsolutePath(), player.getVideoClipURIs()[0]);
		assertEquals(2, player.getVideoClipURIs().length);

		// Paused and resumed during the second clip, it starts the Vello over from its first clip.
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertEquals(1, player.getCurrentClipIndex());
		controller.pause().resume();
		assertEquals(Helper.getTrimmedFile(1, greet.getLatestContributionId()).getAbsolutePath(), shadowOf(player).getVideoPath());
	}

	@Test
	public void facebookShareAsksForPublishingThenPostsTheLink() throws Exception {
		startVello();
		Greet greet = upload(recordAndTrim(), "Picnic");
		click(R.id.share_facebook);
		assertTrue(((EditText) find(R.id.post_text)).getText().toString().contains(greet.getShareUrl()));

		// With no active session, pressing share leaves the screen unchanged.
		Session.setActiveSession(null);
		click(R.id.fb_share);
		assertTrue(activity.isCurrentScreen("FacebookShareFragment"));

		Session session = new Session();
		Session.setActiveSession(session);
		// The first press with a session only asks for publish_actions and posts nothing. The
		// second press posts to me/feed, toasts and returns to the publish screen.
		click(R.id.fb_share);
		assertTrue(session.getPermissions().contains("publish_actions"));
		assertTrue(session.getPosts().isEmpty());
		click(R.id.fb_share);
		waitFor(() -> activity.isCurrentScreen("PublishFragment"));
		assertEquals("Vello shared!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, session.getPosts().size());
		assertEquals("me/feed", session.getPosts().get(0).first);
		Bundle post = session.getPosts().get(0).second;
		assertEquals("Picnic", post.getString("name"));
		assertEquals(greet.getShareUrl(), post.getString("link"));
		assertEquals("Check out this Vello!", post.getString("description"));
		// The active session is static, so it is cleared for the tests that follow.
		Session.setActiveSession(null);
	}

	@Test
	public void addsAClipToAVelloFromTheFeed() throws Exception {
		String id = makeVello(token, "Road trip");
		logIn(email);
		waitFor(() -> find(R.id.txt_add_clip) != null);
		click(R.id.txt_add_clip);
		// startOver's loadCamera waits for two contributions here, the Vello's existing one and
		// the new one.
		startOver();
		recordAndTrim();
		EditText title = (EditText) find(R.id.enter_title);
		assertEquals("Road trip", title.getText().toString());
		// The added clip takes the Vello's title, and the field has no key listener, so it cannot
		// be typed into.
		assertNull(title.getKeyListener());
		uploadAddedClip(id);
		assertEquals("Road trip", call("getgreetdata", GetGreetDataResponse.class, token, id).data.getTitle());
	}

	@Test
	public void startOverWhileAddingFromTheVelloScreenKeepsOnlyTheNewClip() throws Exception {
		String id = makeVello(token, "Road trip");
		logIn(email);
		waitFor(() -> find(R.id.img_vello_preview) != null);
		click(R.id.img_vello_preview);
		// The Vello screen shows one thumbnail per contribution; one means only the original is
		// loaded.
		waitFor(() -> ((ViewGroup) find(R.id.existing_vello_thumbnail_scroll)).getChildCount() == 1);
		click(R.id.existing_vello_add);
		assertEquals("add", startOver().getArguments().getString("action"));
		recordAndTrim();
		// uploadAddedClip expects exactly two contributions, so the camera dropped by start over
		// must not leave a third.
		uploadAddedClip(id);
	}

	@Test
	public void cropServiceCropsOnlyWithIndexZero() throws Exception {
		File dir = Files.createTempDirectory("crop").toFile();
		File out = new File(dir, "cropped.mp4");
		String[] argv = { "ffmpeg", "-i", testVideo(new File(dir, "in.mp4"), 1).getAbsolutePath(), "-vf",
				new FFMpegTask().new CropDimensions(8, 8, 32, 48).toString(), out.getAbsolutePath() };
		Intent start = new Intent(activity, FFMpegService.class).putExtra("commandsCrop", argv);
		// The first start has no index extra and must write no file. The same intent with index 0
		// then crops.
		runService(start);
		assertFalse(out.exists());
		runService(start.putExtra("index", 0));
		assertEquals("32\n48", ffprobe(out, "stream=width,height"));
	}

	@Test
	public void trimsStartedTogetherEachReportTheirOwnClip() throws Exception {
		File dir = Files.createTempDirectory("trims").toFile(), in = testVideo(new File(dir, "in.mp4"), 2);
		ServiceController<FFMpegService> service = Robolectric.buildService(FFMpegService.class).create();
		for (int n = 1; n <= 2; n++) {
			ArrayList<String> argv = new ArrayList<>(List.of("ffmpeg", "-i", in.getAbsolutePath(), new File(dir, n + ".mp4").getAbsolutePath()));
			// Two trims go to one service instance, with index n and start id n.
			service.withIntent(new Intent().putExtra("index", n).putStringArrayListExtra("commandsTrim", argv)).startCommand(0, n);
		}
		CountDownLatch done = new CountDownLatch(1);
		// Queued after both trims on the serial executor, this latch opens only when both have
		// finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		List<Integer> next = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (FFMpegService.ACTION_CONVERSION_COMPLETE.equals(i.getAction()))
				next.add(i.getIntExtra("index", -1));
		// Each completion broadcast carries the next index, one past its own: trims 1 and 2 report
		// 2 and 3.
		assertEquals(List.of(2, 3), next);
		// Each trim stops the service only with its own start: the first leaves the second running.
		assertEquals(2, shadowOf(service.get()).getStopSelfId());
	}

	/**
	 * Presses the camera's close button, then "Start over"; returns the new camera. Only the new
	 * camera resumes: the screen below does not, nor does it reload, in between.
	 */
	private CameraFragment startOver() {
		// Loads the current camera first, so its close button exists and its contribution is in
		// place.
		CameraFragment camera = loadCamera();
		click(camera, 3);
		assertEquals(View.VISIBLE, find(R.id.cancel_options).getVisibility());
		List<Fragment> resumed = new ArrayList<>();
		// Registered just before the restart, with false so nested fragments are not counted, and
		// it records every fragment resumed from then on.
		activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentResumed(FragmentManager fm, Fragment f) {
				resumed.add(f);
			}
		}, false);
		click(R.id.restart_option);
		// The list must hold the new camera alone.
		assertEquals(List.of(CameraFragment.getCurrentInstance()), resumed);
		assertNotSame(camera, CameraFragment.getCurrentInstance());
		return CameraFragment.getCurrentInstance();
	}

	/** Done on the review of an added clip: the Vello screen and the server show its 2 contributions. */
	private void uploadAddedClip(String id) {
		click(R.id.img_done);
		assertTrue(activity.isCurrentScreen("ExistingVelloFragment"));
		// Polls the server until it reports two contributions, then expects the Vello screen's
		// thumbnail row to match.
		waitFor(() -> call("getgreetdata", GetGreetDataResponse.class, token, id).data.getContributionsArray().length == 2);
		assertEquals(2, ((ViewGroup) find(R.id.existing_vello_thumbnail_scroll)).getChildCount());
	}

	/** Signs in and presses the feed's start panel. */
	private void startVello() {
		logIn(email);
		click(R.id.layout_start_vello);
	}

	/** Runs one start of FFMpegService and waits for the background work it began. */
	private static void runService(Intent start) throws InterruptedException {
		// One start with flags 0 and start id 1 on a freshly created service.
		Robolectric.buildService(FFMpegService.class, start).create().startCommand(0, 1);
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute runs its tasks one at a time on this executor.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Returns once every task queued before the latch has run, or fails after 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The bytes of one of the server's contribution assets. */
	private static byte[] get(String asset, String contributionId) throws Exception {
		// Assets are read as server URL/contribution-asset/{asset}?contributionid={id}.
		URL url = new URL(server.url() + "/contribution-asset/" + asset + "?contributionid=" + contributionId);
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	/** Rotates the screen: the activity and its fragments are made again from their saved state. */
	private void recreate() {
		// The field now holds the new activity; later finds and clicks must go to it.
		activity = controller.recreate().get();
		settle();
	}

	/** Records, finishes and trims; ends on the review. */
	private CameraFragment recordAndTrim() throws Exception {
		CameraFragment camera = record();
		// Next after recording starts the trim services.
		click(camera, 4);
		trim(camera);
		return camera;
	}

	/** Titles the reviewed Vello, presses done and waits until the upload has completed. */
	private Greet upload(CameraFragment camera, String title) {
		type(R.id.enter_title, title);
		click(R.id.img_done);
		Greet greet = camera.getGreet();
		// A share URL on the greet means the upload is done and its reply was read.
		waitFor(() -> greet.getShareUrl() != null);
		return greet;
	}

	/** Records a clip with the back camera and one with the front camera. */
	private CameraFragment record() {
		CameraFragment camera = loadCamera();
		// First clip: 400 ms on the back camera, session 0.
		hold(camera, 400);
		click(camera, 5);
		// The flip makes a new camera, so its surface and its session 1 recording file must be
		// supplied again before the second hold.
		loadCamera();
		hold(camera, 400);
		return camera;
	}

	/**
	 * Plays Android's part: runs each started FFMpegService intent through the service until the
	 * review opens. Before the review reads clip 1, supplies its size, length and middle frame to
	 * the media retriever, as the device would read them from the file.
	 */
	private void trim(CameraFragment camera) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent start;
		// Runs the queued starts one at a time. The settle after each lets the app react and queue
		// the next start, and the loop stops when none is left.
		while ((start = app.getNextStartedService()) != null) {
			runService(start);
			// The metadata for clip 1 is registered before settle, because the review may read it
			// during that settle.
			if (start.getIntExtra("index", 0) == 1)
				supplyFrame(Helper.getTrimmedFile(1, camera.getGreet().getLatestContributionId()));
			settle();
		}
		assertTrue(activity.isCurrentScreen("VideoReviewFragment"));
	}

	private static void supplyFrame(File video) {
		String path = video.getAbsolutePath();
		// Two lines from ffprobe: width, then height.
		String[] size = ffprobe(video, "stream=width,height").split("\n");
		long ms = Math.round(seconds(video) * 1000);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		// Seeks to half the clip's length in seconds. An 800 ms clip gives -ss 0.4, and the frame
		// is registered at 400000 microseconds, as the retriever takes microseconds.
		File frame = ffmpeg(new File(video.getParentFile(), "frame.png"), "-ss", String.valueOf(ms / 2000.0), "-i", path,
				"-frames:v", "1");
		ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, BitmapFactory.decodeFile(frame.getAbsolutePath()));
		// The frame is already decoded into a bitmap, so the PNG can go.
		frame.delete();
	}

	/** A video's length in seconds, by ffprobe. */
	private static double seconds(File video) {
		// format=duration prints the container length in seconds, for example 0.800000.
		return Double.parseDouble(ffprobe(video, "format=duration"));
	}

	private static String ffprobe(File video, String entries) {
		try {
			// Reads only the first video stream. The nw=1:nk=1 writer prints bare values, one per
			// line.
			Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
					"-of", "default=nw=1:nk=1", video.getAbsolutePath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes()).trim();
			assertEquals(out, 0, p.waitFor());
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Waits for the contribution the camera screen asked the server for (the add test's Vello has
	 * one already), then makes the preview surface
	 * available as the device would, which starts recording; puts in place the video the recorder
	 * would write.
	 */
	private CameraFragment loadCamera() {
		CameraFragment camera = CameraFragment.getCurrentInstance();
		// An added clip goes to a Vello that already has a contribution, so two are expected; a
		// new Vello expects one.
		int count = "add".equals(camera.getArguments().getString("action")) ? 2 : 1;
		waitFor(() -> camera.getGreet().getContributionsAL().size() == count
				&& Helper.getLocalContributionFolder(camera.getGreet().getLatestContributionId()).isDirectory());
		ViewGroup views = camera.getView().findViewById(R.id.fragment_camera);
		// Child 1 of the camera layout is the CameraView, and its first child is the preview
		// TextureView.
		CameraView view = (CameraView) views.getChildAt(1);
		TextureView texture = (TextureView) view.getChildAt(0);
		// A 640 by 480 surface becoming available is what opens the camera and starts recording.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		// Writes a test video at the path for the current session, as the recorder would.
		testVideo(Helper.getRecordingFile(camera.getGreet(), camera.getRecordingSessionNumber()), 4);
		settle();
		return camera;
	}

	/** Holds the hold-to-record panel for ms milliseconds. */
	private void hold(CameraFragment camera, long ms) {
		View panel = child(camera, 2);
		long t = SystemClock.uptimeMillis();
		// Down at t, then real sleep, then 40 ms of looper time so the progress runnables run. The
		// up event carries t + ms as its event time.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10, 0));
		settle();
	}

	/** The camera screen's views in the order it adds them: progress, camera, panel, close, next, flip. */
	private static View child(CameraFragment camera, int i) {
		// Indexes are 0 progress, 1 camera, 2 panel, 3 close, 4 next, 5 flip.
		return ((ViewGroup) camera.getView().findViewById(R.id.fragment_camera)).getChildAt(i);
	}

	private static ProgressBar progress(CameraFragment camera) {
		return (ProgressBar) child(camera, 0);
	}

	private static void click(CameraFragment camera, int i) {
		// performClick returns true only when a click listener ran, so a missing listener fails
		// here.
		assertTrue(child(camera, i).performClick());
		settle();
	}

	private static void sleep(long ms) {
		try {
			// An interrupt becomes unchecked so callers need no throws clause.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
