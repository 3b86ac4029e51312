/*
 * Shows the start screen: it stores a new Preferences object in the shared ApplicationData, loads
 * the intro video from the app's raw resources, and wires the start button. A tap on the video
 * switches it between playing and paused. The start button opens the user's vellos when
 * BaseActivity reports a login, and the login flow otherwise.
 */
package com.jalrotra.vello.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.model.ApplicationData;
import com.jalrotra.vello.model.Preferences;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends BaseFragment {

	VideoView video;
	private ApplicationData applicationData = ApplicationData.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		Preferences prefs = new Preferences(getActivity());
		applicationData.setSessionPreferences(prefs);

		video = (VideoView) getActivity().findViewById(R.id.main_start_video);
		video
				.setVideoURI(Uri.parse("android.resource://"
						+ getActivity().getPackageName() + "/"
						+ R.raw.vello_start));
		video.setZOrderOnTop(false);
		// Starting, seeking to 100 ms and pausing leaves the video paused at that point until it
		// is tapped.
		video.start();
		video.seekTo(100);
		video.pause();
		video.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (video.isPlaying()) {
					video.pause();
				} else {
					video.start();
				}
				// Returning false leaves the touch event unconsumed by this listener.
				return false;
			}
		});
		// Any exception while finding the button or setting its listener is only logged, and the
		// screen stays without a start action.
		try {

			Button start = (Button) getActivity().findViewById(R.id.start);
			start.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(BaseActivity.loggedIn) {
						BaseActivity.getInstance().showMyVellos();
					} else {
						BaseActivity.getInstance().clickLogin(getView());
					}
				}
			});

		} catch (Exception e) {
			Log.d("e", "" + e.getMessage());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	 

	static PlaceholderFragment newInstance() {
		return new PlaceholderFragment();
	}
}
