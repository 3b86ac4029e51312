/*
 * Shows one saved Vello: it plays its contributions in order, shows a row of thumbnails, and lets
 * the user share it, add a clip, delete it, or remove their own contributions. newInstance must
 * set greet first, because onStart reads it, builds the three API callbacks and wires the views
 * through initViews. onResume then re-finds the player and the thumbnail row and either fetches
 * the Vello with getGreetData or, when opened right after creation, plays the local copy. The
 * sharing flag is set by the share button; it makes onPause keep the player and the thumbnails,
 * and makes onResume skip the reload.
 */
package com.jalrotra.vello.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.model.Preferences;
import com.jalrotra.vello.util.BrowseAdapter;
import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.GetGreetDataResponse;
import com.jalrotra.vello.util.networking.response.GreetResponse;
import com.jalrotra.vello.util.networking.response.StatusResponse;
import com.jalrotra.vello.widget.CustomFontTextView;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import java.util.ArrayList;

public class ExistingVelloFragment extends BaseFragment {
	
	private Greet greet;
	private VideoClipsPlayer video;
	/**
	 * Side of each square thumbnail in pixels, converted from 60 dp, so it depends on screen
	 * density (for example 120 px at density 2).
	 */
	private int thumbnailSize = Helper.dipToPixels(JalroTra.getAppContext(), 60f);
	private LinearLayout thumbnailsScroll;	
	private ImageView back, share, delete;
	private TextView originatorDisplay;
	/**
	 * One of FEED_ORIGIN, EXPLORE_ORIGIN or CREATION_ORIGIN; only CREATION_ORIGIN changes
	 * behaviour, in onResume.
	 */
	private int origin;
	/**
	 * True from a share tap until the next onResume, so that leaving for the share target does not
	 * tear down playback.
	 */
	private boolean sharing = false;
	private boolean isOriginator = false;
	private TextView deleteButton, dontDeleteButton;
	private TextView removeButton, dontRemoveButton;
	
	private ApiCallback deleteVelloCallback = null;
	private ApiCallback getGreetDataCallback = null;
	private ApiCallback removeContributionCallback = null;
	
	/**
	 * Set to the most recently resumed instance; it is not cleared here when the fragment pauses.
	 */
	static ExistingVelloFragment currentInstance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_existing_vello, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// First guess from the Vello passed in; the getgreetdata response replaces it with a
		// case-insensitive comparison.
		isOriginator = Preferences.userid.equals(greet.getOriginatorId());

		getGreetDataCallback = new ApiCallback() {

			@Override
			public <T> void success(T genericResponse) {
				GetGreetDataResponse response = (GetGreetDataResponse) genericResponse;
				// The screen was paused or left while loading; onResume loads it again.
				if (video == null)
					return;
				
				// The loading overlay that getGreetData shows is hidden as soon as data arrives.
				BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_loading), false);
				
				greet.setTitle(response.data.getTitle());
				TextView titleText = (TextView) getView().findViewById(R.id.existing_vello_title);
				titleText.setText(greet.getTitle());
				
				isOriginator = Preferences.userid.equalsIgnoreCase(response.data.getOriginatorId());
				delete.setVisibility(isOriginator ? View.VISIBLE : View.GONE);	
				greet.setOriginatorId(response.data.getOriginatorId()); 

				// A Vello with no contributions left is not shown: the screen pops back twice
				// instead.
				if (response.data.getContributionsArray().length!=0) {
					greet.setOriginatorName(response.data.getContributionsArray()[0].getOriginatorName());
					TextView originatorDisplay = (TextView) getView().findViewById(R.id.landing_page_originator_display_name);
					originatorDisplay.setText(greet.getOriginatorName());				
					
					// The contribution list is replaced, not appended to, so a reload after a
					// removal drops the removed entry before getMedia and loadThumbnails rebuild
					// the player and the row from it.
					greet.setContributionsAL(new ArrayList<Contribution>());
					for (Contribution contribution : response.data.getContributionsArray()) {
						greet.addContribution(contribution);
						L.d("Grabbing contribution: " + contribution.getId());
					}
					video.getMedia(greet);
					loadThumbnails(greet.getContributionsAL());
				} else {
					// With no contributions this pops back twice rather than drawing an empty
					// screen.
					BaseActivity.getInstance().onBackPressed();
					BaseActivity.getInstance().onBackPressed();
				}
			}

			@Override
			public <T> void failure(T genericResponse) {
				L.d("getgreetdata failed.");
				L.usertoast("Unable to load Vello");
			}
			
		};
		
		deleteVelloCallback = new ApiCallback() {
			
			@Override
			public <T> void success(T genericResponse) {
				L.usertoast("Vello deleted.");
				// Leaves the screen once the server confirms the delete.
				BaseActivity.getInstance().onBackPressed();
			}

			@Override
			public <T> void failure(T genericResponse) {
				GreetResponse response = (GreetResponse) genericResponse;
				L.d("delete failed: " + response.statusmsg);
				L.usertoast("Unable to delete Vello.");
			}
			
		};
		
		removeContributionCallback = new ApiCallback() {

			@Override
			public <T> void success(T genericResponse) {
				L.usertoast("Removed contribution.");
				// Refetches so that the thumbnails and the player reflect the server's list after
				// a removal.
				getGreetData();
			}

			@Override
			public <T> void failure(T genericResponse) {
				StatusResponse response = (StatusResponse) genericResponse;
				L.d("remove cont failed: " + response.getStatus());
				L.usertoast("Unable to remove contribution.");
				// The reload rebuilds the thumbnails without the REMOVED overlay.
				getGreetData();
			}
		
		};
		
		initViews();
	}
	
	private void initViews() {
		back = (ImageView) getActivity().findViewById(R.id.landing_page_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseActivity.getInstance().onBackPressed();
			}
			
		});
		
		// Confirming asks BaseActivity to hide the options with the "DELETE_VELLO" tag; what that
		// tag starts is handled outside this class.
		deleteButton = (TextView) getActivity().findViewById(R.id.delete_option);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.delete_options), false, "DELETE_VELLO");
			}
			
		});
		
		dontDeleteButton = (TextView) getActivity().findViewById(R.id.dontdelete_option);
		dontDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.delete_options), false);
			}
			
		});
		
		removeButton = (TextView) getActivity().findViewById(R.id.remove_option);
		
		dontRemoveButton = (TextView) getActivity().findViewById(R.id.dontremove_option);
		dontRemoveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back is also how removeContribution dismisses the remove options before calling
				// the server.
				BaseActivity.getInstance().onBackPressed();
			}
			
		});
		
		share = (ImageView) getView().findViewById(R.id.img_share);
		share.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Marked before the share intent leaves the screen, so the onPause that follows
				// skips clearing the player.
				sharing = true;
				BrowseAdapter.onShareClick(v, greet.getShareUrl(), greet.getTitle());
			}
			
		});

		delete = (ImageView) getActivity().findViewById(R.id.img_delete);
		delete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.delete_options), true);
			}
			
		});
		
		originatorDisplay = (TextView) getView().findViewById(R.id.landing_page_originator_display_name);
		originatorDisplay.setText(greet.getOriginatorName());
				
		// The delete icon appears only for the originator; the server response can change this
		// later.
		if(isOriginator)
			delete.setVisibility(View.VISIBLE);
		else 
			delete.setVisibility(View.GONE);
		
		// video is non-null here only when the last onPause skipped teardown because of sharing.
		if (video != null && video.isPlaying())
			video.pause();

		TextView titleText = (TextView) getView().findViewById(R.id.existing_vello_title);
		titleText.setText(greet.getTitle());
		
		thumbnailsScroll = (LinearLayout) getView().findViewById(R.id.existing_vello_thumbnail_scroll);
		
		View add = getView().findViewById(R.id.existing_vello_add);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invokeAddClip(v);
			}
		});
		
		CustomFontTextView addClip = (CustomFontTextView) getView().findViewById(R.id.txt_add_clip);
		addClip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invokeAddClip(v);
			}
		});
		
		video = (VideoClipsPlayer) getView().findViewById(R.id.existing_vello_video);
		// The player supplies its own touch listener, so touch handling stays inside
		// VideoClipsPlayer.
		video.setOnTouchListener(video.getTouchListener());
		
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// Only hides the loading overlay if this screen is still in front, because
				// preparation can finish after the user has moved on.
				if (BaseActivity.getInstance().isCurrentScreen("ExistingVelloFragment"))
					BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_loading), false);
				
				if(video != null){
					// Stays paused on the very first clip of the first contribution, so a fresh
					// load waits for the user; any later clip starts playing at once.
					if(video.getCurrentContributionIndex() == 0 && video.getCurrentClipIndex() == 0)					
						video.pause();
					else video.start();
				}
			}

		});
		
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// When the video is not playing locally, every completion counts as the end of a
				// contribution.
				Boolean reachedEndOfContribution = true;
				if (video.isPlayingLocally())
					reachedEndOfContribution = video.updateClip();
				
				if (reachedEndOfContribution) { //if there are more clips to play in the current contribution, play the next. Else continue onward...
					int lastIndex = video.getCurrentContributionIndex();
					// Moves to the next contribution and wraps around: with 3 contributions, index
					// 2 becomes (2+1)%3 = 0.
					video.setCurrentContributionIndex((video.getCurrentContributionIndex() + 1) % greet.getContributionsAL().size());
					
					// Thumbnails are looked up by their Integer tag, which equals their list
					// index; the old one dims to 0.5 and the new one is highlighted at 1.0.
					thumbnailsScroll.findViewWithTag(lastIndex).setAlpha(0.5f);
					thumbnailsScroll.findViewWithTag(video.getCurrentContributionIndex()).setAlpha(1.0f);
							
					video.loadVideoPlayer(greet.getContributionsAL().get(video.getCurrentContributionIndex()).getId());
					
					// After wrapping back to contribution 0 the player is loaded but not started,
					// so playback stops after one full pass.
					if (video.getCurrentContributionIndex() != 0) {
						video.start();
					}
				}
			}
		});
	}

	private void invokeAddClip(View v) {
		//Go to recording screen with extras
		v.setEnabled(false);
		Bundle b = new Bundle();
		b.putString("action", "add");
		// Copies the displayed originator name into the Vello, because the CameraFragment receives
		// the Greet object itself.
		greet.setOriginatorName(originatorDisplay.getText().toString());
		BaseActivity.getInstance().addFragment(CameraFragment.newInstance(b, greet), "slideInNew");
	}

	private void loadThumbnails(ArrayList<Contribution> contributions){
		// Clears the row first so that a reload replaces the old thumbnails instead of adding to
		// them.
		if(thumbnailsScroll != null)
			thumbnailsScroll.removeAllViews();
		
		for(int i = 0; i < contributions.size(); i++){
			// A final copy of the index, so each click listener keeps its own position.
			final int iter = i;
			final Contribution curr = contributions.get(i);		

			RelativeLayout rl = new RelativeLayout(getActivity());
			rl.setLayoutParams(new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize));

			final ImageView im = new ImageView(getActivity());
			String imageUrl = BaseActivity.getServerUrl() + "/contribution-asset/getpreviewimage?contributionid=" + curr.getId() + "&size=small";
			Picasso.with(getActivity()).load(imageUrl).resize(thumbnailSize, thumbnailSize).centerCrop().into(im);
			im.setLayoutParams(new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize));
			// The index tag is what the click handlers and the completion handler use to find this
			// thumbnail with findViewWithTag.
			im.setTag(i);
		
			ImageView rmv = new ImageView(getActivity());
			// The remove icon is a quarter of the thumbnail side, for example 30 px on a 120 px
			// thumbnail, pinned to the top-right corner.
			RelativeLayout.LayoutParams rmv_params = new RelativeLayout.LayoutParams(thumbnailSize/4, thumbnailSize/4);
			rmv_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rmv_params.setMargins(5, 5, 5, 5);
			rmv.setLayoutParams(rmv_params);
			rmv.setImageDrawable(getResources().getDrawable(R.drawable.previewbar_remove_icon));
			rmv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showRemoveContributionOptions(iter, curr.getId());
				}

			});						

			rl.addView(im);
			// only the contribution's creator gets a remove button
				if (Preferences.name.equals(curr.getOriginatorName())) {
					rl.addView(rmv);
				} else
					L.d(i+" is not removeable. Saved name: "+Preferences.name+" Contribution creator: "+curr.getOriginatorName());
			
			if(thumbnailsScroll != null)
				thumbnailsScroll.addView(rl);

			im.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int lastIndex = video.getCurrentContributionIndex();
					// Jumps the player straight to the tapped contribution, using the tag that was
					// set to its index.
					video.setCurrentContributionIndex((int) arg0.getTag());
					
					thumbnailsScroll.findViewWithTag(lastIndex).setAlpha(0.5f);
					thumbnailsScroll.findViewWithTag(video.getCurrentContributionIndex()).setAlpha(1.0f);
					
					video.loadVideoPlayer(greet.getContributionsAL().get(video.getCurrentContributionIndex()).getId());
				}

			});

			// The first contribution starts highlighted, which matches the player starting at
			// index 0.
			if (i == 0){
				thumbnailsScroll.findViewWithTag(i).setAlpha(1.0f);
			} else
				thumbnailsScroll.findViewWithTag(i).setAlpha(0.5f);
		}
	}
		
	private void showRemoveContributionOptions(final int iter, final String id){
		// Shows the remove confirmation; the listener below is replaced on every call, so Remove
		// acts on the thumbnail tapped last.
		BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.remove_contribution_options), true);
		
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				removeContribution(iter, id);
			}
			
		});
	}
		
	
	//TODO: Handle the failure to reload video after a removal
	private void removeContribution(int iter, final String id) {
		// Dismisses the remove options first, the same way the "don't remove" button does.
		BaseActivity.getInstance().onBackPressed();
		if (BaseActivity.isOnline()) {
			BaseActivity.ApiCall("removecontribution", removeContributionCallback, new StatusResponse(), StatusResponse.class, JalroTra.getAccessToken(), id);
			
			//Cover the thumbnail with a "REMOVED" overlay
			RelativeLayout view = (RelativeLayout) thumbnailsScroll.getChildAt(iter);
			RelativeLayout removed_overlay = new RelativeLayout(getActivity());
			// The overlay copies the thumbnail's current size, so it covers the image and the
			// remove icon exactly.
			removed_overlay.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));
			removed_overlay.setBackgroundColor(getResources().getColor(R.color.darklabel));
			
			CustomFontTextView removed_label = new CustomFontTextView(getActivity());
			removed_label.setText("REMOVED");
			RelativeLayout.LayoutParams label_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			label_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			removed_label.setLayoutParams(label_params);
			removed_overlay.addView(removed_label);
			
			view.addView(removed_overlay);
		} else
			L.d("No internet connection.");
		
	}
	
	public ApiCallback getDeleteVelloCallback() {
		return deleteVelloCallback;
	}
	
	public Greet getGreet() {
		return this.greet;
	}

	public int getOrigin() {
		return this.origin;
	}
	
	/**
	 * Create a new instance of ExistingVelloFragment.
	 */
	public static ExistingVelloFragment newInstance(Greet greet, int origin) {
		// Fields are set directly, not through fragment arguments; greet must be non-null because
		// onStart and onResume read it.
		ExistingVelloFragment f = new ExistingVelloFragment();
		
		f.greet = greet;
		f.origin = origin;
		
		return f;
	}
	
	
	public static final int FEED_ORIGIN = 0;
	public static final int EXPLORE_ORIGIN = 1;
	public static final int CREATION_ORIGIN = 2;
	
	@Override
	public void onPause(){
		super.onPause();
		// While sharing, the player, its position and the thumbnails are kept so playback can
		// continue on return.
		if (!sharing){
			// Rewinds to the first contribution, so the next load starts paused at the beginning
			// (see onPrepared).
			video.setCurrentContributionIndex(0);
			BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_loading), false);
			BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_deleting), false);
			BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.delete_options), false);
			video.pause();
			// Nulling the player tells any getgreetdata response still in flight to drop its
			// result.
			video = null;
			thumbnailsScroll.removeAllViews();
			thumbnailsScroll = null;
			// Clears Picasso's cache, so the preview images are fetched again next time.
			PicassoTools.clearCache(Picasso.with(getActivity()));
		}
	}
	
	private void getGreetData(){
		if (BaseActivity.isOnline()) {
			// Shows the loading overlay; the success callback hides it, but on failure only toasts
			// are shown here.
			BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_loading), true);
			BaseActivity.ApiCall("getgreetdata", getGreetDataCallback, new GetGreetDataResponse(), GetGreetDataResponse.class, JalroTra.getAccessToken(), greet.getId());
		} else
			L.d("No internet connection.");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		currentInstance = this;
		// onPause dropped these, and a resume without a stop does not run onStart.
		video = (VideoClipsPlayer) getView().findViewById(R.id.existing_vello_video);
		thumbnailsScroll = (LinearLayout) getView().findViewById(R.id.existing_vello_thumbnail_scroll);
		video.setHasLoadingScreen(true);
		video.setHasPauseView(true);
		
		if(!sharing){
			//Velloes not opened right after creation are reloaded from the server
			if(origin != CREATION_ORIGIN){
				L.d("GREET missing info...");
				if(greet.getContributionsAL().size()==0){
					L.d("MISSING: contribution list");					
				} 
				if(greet.getTitle()==null){
					L.d("MISSING: title");
				} 
				if(greet.getOriginatorName()==null){
					L.d("MISSING: originator name");					
				} 
				if(!Preferences.userid.equals(greet.getOriginatorId())) {
					L.d("You are not the originator");
				}
				
				getGreetData();
			} else {
				// Right after creation the Greet passed in already holds the contributions, so
				// playback starts without a server call.
				video.getMedia(greet);
				loadThumbnails(greet.getContributionsAL());
			}
		}
		// Reset here so that the next pause without sharing does the full teardown.
		this.sharing = false;
	}
}
