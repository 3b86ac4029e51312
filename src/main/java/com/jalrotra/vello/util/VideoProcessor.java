package com.jalrotra.vello.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrotra.vello.FFMpegService;
import com.jalrotra.vello.FFMpegTask;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ClipMarker;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.ui.VideoReviewFragment;

import java.io.File;

/**
 * Trims the latest contribution's clips one at a time through FFMpegService: clip n (1-based)
 * goes to Helper.getTrimmedFile(n, contribution id). Each finished trim broadcasts the next index;
 * after the last clip the review opens.
 */
public class VideoProcessor {

	private Greet greet;
	private Contribution contribution;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			next(intent.getIntExtra("index", -1));
		}
	};

	public VideoProcessor(Greet greet) {
		this.greet = greet;
		this.contribution = greet.getLatestContribution();
		JalroTra.getAppContext().registerReceiver(receiver,
				new IntentFilter(FFMpegService.ACTION_CONVERSION_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
		next(1);
	}

	/**
	 * Trims clip n, or, past the last clip, stops listening and opens the review with this
	 * greet, which holds the markers.
	 */
	private void next(int n) {
		if (n >= 1 && n <= contribution.getClipMarkers().size()) {
			trim(n, contribution.getClipMarkers().get(n - 1));
		} else {
			JalroTra.getAppContext().unregisterReceiver(receiver);
			BaseActivity.getInstance().addFragment(VideoReviewFragment.newInstance(greet), "slideInNew");
		}
	}

	private void trim(int n, ClipMarker marker) {
		File output = Helper.getTrimmedFile(n, contribution.getId());
		// ffmpeg does not overwrite an existing output unasked: a trim again replaces the clip.
		output.delete();
		FFMpegTask task = new FFMpegTask()
				.addInputFile(Helper.getRecordingFile(greet, marker.getRecordingSessionParent()).getAbsolutePath())
				.setStartTime((int) (marker.getRelativeStartTime() * 1000))
				.setTotalTime(marker.getDuration())
				.setOutputFile(output.getAbsolutePath());
		task.trim();
		L.d("Trimming clip " + n + ": " + marker);

		Intent i = new Intent(JalroTra.getAppContext(), FFMpegService.class);
		i.putStringArrayListExtra("commandsTrim", task.getCommands());
		i.putExtra("index", n);
		i.putExtra("greet", greet);
		JalroTra.getAppContext().startService(i);
	}
}
