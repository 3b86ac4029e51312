/*
 * Plays a greet as a loop of contributions, each either as a run of local trimmed clip files or as
 * one stream fetched from the server. getMedia stores the greet, loads the contribution at the
 * current index and asks the downloader for the greet. loadVideoPlayer chooses local play when the
 * first trimmed file exists and remote play otherwise. When a clip ends, the completion listener
 * moves to the next local clip, or, once all clips or the stream have played, to the next
 * contribution, wrapping back to the first. Callers get the touch, prepared and completion
 * listeners through getters, and when hasPauseView is set, pause and start also show or clear a
 * pause image on the frame.
 */
package com.jalrotra.vello.widget;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.L;

public class VideoClipsPlayer extends VideoView {
	/* PRIVATE VARS */
	private SquareFrameLayout frame;
	private Activity ctx;
	private Greet greet;
	/**
	 * Index into videoClipURIs of the clip now loaded; reset to 0 for each new local contribution.
	 */
	private int currentClipIndex;
	/**
	 * Index into the greet's contribution list; advanced modulo its size on completion.
	 */
	private int currentContributionIndex;
	private String contributionId;

	private String[] videoClipURIs; //list of strings represent the local video file URIs of every clip included in this contribution

	/**
	 * Set by loadVideoPlayer; decides whether completion steps through clips or goes straight to
	 * the next contribution.
	 */
	private boolean isPlayingLocally;
	private boolean hasPauseView;
	private boolean hasLoadingScreen = false;

	private final ClipsPlayerOnTouchListener touchListener = new ClipsPlayerOnTouchListener();
	private final FeedPlayerOnPreparedListener feedPlayerPreparedListener = new FeedPlayerOnPreparedListener();
	private final ClipsPlayerOnCompletionListener completionListener = new ClipsPlayerOnCompletionListener();
	private Drawable pause_image;


	/* CONSTRUCTORS */
	public VideoClipsPlayer(Context context) {
		super(context);
		init(context);
	}
	public VideoClipsPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public VideoClipsPlayer(Context context, AttributeSet attrs) { 
		super(context, attrs);
		init(context);
	}

	private void init(Context context) { 
		// Skipped in the layout editor preview, since the body casts the context to an Activity
		// and looks up views through the BaseActivity singleton.
		if (!this.isInEditMode()) {
			//declare private instance vars
			this.ctx = (Activity)context;
			WindowManager wm = (WindowManager) ctx.getSystemService("window");
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			this.frame = (SquareFrameLayout) BaseActivity.getInstance().findViewById(R.id.landing_page_video_frame);
			pause_image = BaseActivity.getInstance().getResources().getDrawable(R.drawable.icon_greetplayer_play_android);
			
			// Keeps the video surface behind the window content so the frame's foreground pause
			// image can draw over it.
			this.setZOrderMediaOverlay(false);
			this.setZOrderOnTop(false);

		}
	}

	public void getMedia(Greet greet) {
		this.greet = greet;
		loadVideoPlayer(greet.getContributionsAL().get(currentContributionIndex).getId());
		// The current contribution has already been loaded from disk or online before this call;
		// download returns true when it has to fetch and false when the greet is already local.
		boolean downloading = BaseActivity.getVDM().download(greet);
		if (downloading)
			L.d("Downloading greet...");
		else
			L.d("Greet is already local");

	}

	//this is the method we call each time we want to transition to the next greet.
	public void loadVideoPlayer(String currentContributionId) {
		//load local version if trimmed clips exist, otherwise online version.
		if (Helper.getTrimmedFile(1, currentContributionId).exists()) {
			// Trimmed clips are numbered from 1, so the presence of file 1 is taken to mean the
			// contribution is available locally.
			setPlayingLocally(true);
			loadLocalMedia(currentContributionId);
		} else {
			setPlayingLocally(false);
			loadOnlineMedia(currentContributionId);		
		}
	} 
	private void loadLocalMedia(String currentContributionId) {

		loadContributionAssets(greet, currentContributionId);
	}
	private void loadOnlineMedia(String currentContributionId) {
		// When offline, nothing new is loaded, the player keeps its current source and a toast
		// tells the user.
		if (BaseActivity.isOnline()) {
			//we have to buffer...
			if (hasLoadingScreen)
				BaseActivity.getInstance().fadeScreen(ctx.findViewById(R.id.layout_loading),true);
			// With a loading screen enabled, layout_loading is faded in to cover buffering;
			// playback then stops before the new URI is set.
			this.stopPlayback();
			this.setRemoteVideoURIbyContribution(currentContributionId);
		} else {
			L.usertoast("No internet connection.");
			return;
		}
	}

	public boolean updateClip() {
		boolean moveOnNextVideo = false;

		// With 3 clips, index 2 becomes 3, equals the length, is reset to 0, and true is returned
		// without starting anything. From 0 or 1 the next clip is set and started and false is
		// returned. videoClipURIs must already be filled by a local load.
		currentClipIndex++;
		/*
		 * All clips of this contribution have played.
		 */
		if (currentClipIndex == this.videoClipURIs.length) {
			currentClipIndex = 0;
			moveOnNextVideo = true;
		} else {
			/*
			 * We have more clips, stay.
			 */
			this.setVideoPath();
			this.start();
		}
		return moveOnNextVideo;
	}

	public void loadContributionAssets(Greet greet, String currentContributionId) {
		this.contributionId = currentContributionId;
		// The array length is the video count of the contribution's local folder, and slot i holds
		// the path of trimmed file i+1, so 2 videos give files 1 and 2.
		String[] URIs = new String[Helper.dirVideoCount(Helper.getLocalContributionFolder(currentContributionId))];
		for (int i=0; i<URIs.length; i++)
			URIs[i] = Helper.getTrimmedFile(i+1, currentContributionId).getAbsolutePath();
		this.setVideoClipURIs(URIs);
		this.currentClipIndex = 0;

		// Only sets the source to clip 0; starting is left to the prepared listener or the caller.
		this.setVideoPath();
	}

	public void setVideoPath() {
		L.d("Setting local video path" + videoClipURIs[currentClipIndex]);
		super.setVideoPath(videoClipURIs[currentClipIndex]);
	}

	public void setRemoteVideoURIbyContribution(String currentContributionId) {
		// Streams the whole contribution as one mp4 from the server, selected by the contribution
		// id in the query string.
		super.setVideoURI(Uri.parse(BaseActivity.getServerUrl() + "/contribution-asset/getvideo?contributionid=" + currentContributionId + "&filetype=mp4"));		
	}

	@Override
	public void pause() {
		super.pause();

		if (hasPauseView) {
			// The frame is looked up again on each call instead of using the stored field.
			frame = (SquareFrameLayout) BaseActivity.getInstance().findViewById(R.id.landing_page_video_frame);
			frame.setForeground(pause_image);
		}
	}
	@Override
	public void start() {
		super.start();
		
		if (hasPauseView) {
			frame = (SquareFrameLayout) BaseActivity.getInstance().findViewById(R.id.landing_page_video_frame);
			frame.setForeground(null);
		}
	}

	/*INNER CLASSES*/
	public class ClipsPlayerOnTouchListener implements View.OnTouchListener {
		private ClipsPlayerOnTouchListener() {}

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (isPlaying()) {
				pause();
			} else {
				start();
			}

			// Returning false leaves the touch unconsumed so other handlers still receive it.
			return false; 
		}
	}
	public class FeedPlayerOnPreparedListener implements MediaPlayer.OnPreparedListener {
		private FeedPlayerOnPreparedListener() {}

		@Override
		public void onPrepared(MediaPlayer mp) {
			L.d("Video file prepared: " + VideoClipsPlayer.this.greet.getTitle() + "  ...starting");

			// Starts playback, then fades the preview image out over 400 ms. When the fade ends,
			// the image's alpha is set back to 1 and the view tagged player is brought in front of
			// it, so the image ends up hidden behind the player rather than left transparent.
			VideoClipsPlayer.this.start();
			VideoClipsPlayer.this.frame.findViewById(R.id.img_vello_preview).animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					frame.findViewById(R.id.img_vello_preview).setAlpha(1f);
					frame.bringChildToFront(frame.findViewWithTag("player"));
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});			
		}

	}

	public class ClipsPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
		private ClipsPlayerOnCompletionListener() {}

		@Override
		public void onCompletion(MediaPlayer mp) {
			L.d("FEEDPLAY: clip ended.");

			
			// Stays true for remote play, where one stream is the whole contribution, so the next
			// contribution always follows.
			boolean r = true;
			if (isPlayingLocally()) {
				//we return a boolean to tell us wether we should bother moving onto next contribution.
				r = updateClip();
				L.d("furthermore... moving onto next contribution? " + r);
			}
			//now move onto next contribution
			
			if (r) {
				// Wraps around: with 3 contributions, index 2 becomes 0.
				setCurrentContributionIndex((getCurrentContributionIndex() + 1) % greet.getContributionsAL().size());
				L.d(greet.getTitle() + ": OK next contribution... " + getCurrentContributionIndex() + " out of " + greet.getContributionsAL().size());
				loadVideoPlayer(greet.getContributionsAL().get(getCurrentContributionIndex()).getId());	
				// There is no explicit start after wrapping to the first contribution; every other
				// index starts at once.
				if (getCurrentContributionIndex() != 0) {
					L.d("Starting");
					start();
				}
			}
		}
	}
	/* GETTERS & SETTERS */


	public SquareFrameLayout getFrame() {
		return frame;
	}
	public void setFrame(SquareFrameLayout frame) {
		this.frame = frame;
	}

	public Activity getCtx() {
		return ctx;
	}
	public void setCtx(Activity ctx) {
		this.ctx = ctx;
	}


	public Greet getGreet() {
		return greet;
	}
	public void setGreet(Greet next) {
		this.greet = next;
	}


	public int getCurrentContributionIndex() {
		return currentContributionIndex;
	}
	public void setCurrentContributionIndex(int currentContributionIndex) {
		this.currentContributionIndex = currentContributionIndex;
	}


	public String getContributionId() {
		return contributionId;
	}
	public void setContributionId(String contributionId) {
		this.contributionId = contributionId;
	}


	public String[] getVideoClipURIs() {
		return videoClipURIs;
	}
	public void setVideoClipURIs(String[] videoClipURIs) {
		this.videoClipURIs = videoClipURIs;
	}



	public int getCurrentClipIndex() {
		return currentClipIndex;
	}
	public void setCurrentClipIndex(int currentClipIndex) {
		this.currentClipIndex = currentClipIndex;
	}


	public boolean isPlayingLocally() {
		return isPlayingLocally;
	}
	public void setPlayingLocally(boolean isPlayingLocally) {
		this.isPlayingLocally = isPlayingLocally;
	}
	public boolean hasPauseView() {
		return hasPauseView;
	}
	public void setHasPauseView(boolean hasPauseView) {
		this.hasPauseView = hasPauseView;
	}
	public boolean hasLoadingScreen() {
		return hasLoadingScreen;
	}
	public void setHasLoadingScreen(boolean hasLoadingScreen) {
		this.hasLoadingScreen = hasLoadingScreen;
	}
	/**
	 * Each listener is created once per player and none is attached in this class, so callers
	 * register them on this view.
	 */
	public ClipsPlayerOnTouchListener getTouchListener() {
		return touchListener;
	}
	public FeedPlayerOnPreparedListener getFeedPlayerPreparedListener() {
		return feedPlayerPreparedListener;
	}
	public ClipsPlayerOnCompletionListener getCompletionListener() {
		return completionListener;
	}

}
