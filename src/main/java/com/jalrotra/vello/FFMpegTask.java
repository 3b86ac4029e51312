/*
 * Builds an FFmpeg argument list that cuts a clip by time while copying the streams without
 * re-encoding. The setters return this so calls can be chained. trim() then reads the collected
 * inputs, start time, duration and output path. It stores the result both as a list and as an
 * array, which getCommands and getCommandArray return; both are null until trim has run. Crop
 * dimensions, rotation, the cropped output path, the last-task flag and the clip marker are only
 * stored and returned, and trim does not read them.
 */
package com.jalrotra.vello;

import com.jalrotra.vello.model.ClipMarker;
import com.jalrotra.vello.util.L;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FFMpegTask {

	private ArrayList<String> mInputFile = new ArrayList<String>();
	private String mOutputFile = null;
	private String mCroppedOutputFile = null;
	private CropDimensions mCropDimensions = null;
	private int mRotateDegrees = 0;
	private int mStartTime = 0;
	private int mTotalTime = 0;
	private boolean mIsLastTask = false;
	private String[] mCommandsArray;
	private ArrayList<String> mCommandsList;
	
	private ClipMarker mClipMarker;

	public static FFMpegTask currentInstance;

	public FFMpegTask() {

	}

	public FFMpegTask addInputFile(String file) {
		mInputFile.add(file);
		return this;
	}

	public FFMpegTask setOutputFile(String file) {
		mOutputFile = file;
		return this;
	}

	public FFMpegTask setCropDimensions(CropDimensions cd) {
		mCropDimensions = cd;
		return this;
	}

	public FFMpegTask setRotation(int r) {
		mRotateDegrees = r;
		return this;
	}

	public FFMpegTask setStartTime(int s) {
		mStartTime = s;
		return this;
	}

	public FFMpegTask setTotalTime (int t) {
		mTotalTime = t;
		return this;
	}

	/**
	 * Returns the list built by the last trim() call, or null if trim has not been called yet.
	 */
	public ArrayList<String> getCommands() {
		return mCommandsList;
	}
	
	public void trim() {

		ArrayList<String> commandsList = new ArrayList<String>();
		commandsList.add("ffmpeg");
		
		L.d("The input file: " + mInputFile);
		boolean multipleClipCropping = false;
		if (mInputFile.size() > 1) {
			
			if (multipleClipCropping) {
				
				StringBuffer sb = new StringBuffer("concat:");
				for (String i : mInputFile)
					sb.append(i + "|");
				
				sb.setLength(sb.length() - 1);
				commandsList.add(sb.toString());
				L.d("Concat: " + sb);
				
			} else {
			
				// Each input gets its own -i pair, so FFmpeg sees them as separate inputs.
				for (String a : mInputFile) {
					commandsList.add("-i");
					commandsList.add(a);
				}
				
			}
		// Else if only have 1 input file, then proceed normally
		} else if (mInputFile.size() == 1) {
			commandsList.add("-i");
			commandsList.add(mInputFile.get(0));
		}

		// A start of zero or less leaves out -ss, so the cut begins at the start; 65000 ms adds
		// -ss 00:01:05.000.
		if (mStartTime >0) {
			commandsList.add("-ss");
			commandsList.add(formatInterval(mStartTime));
		}

		// A total of zero or less leaves out -t, so the output runs to the end of the input.
		if (mTotalTime > 0) {
			commandsList.add("-t");
			commandsList.add(formatInterval(mTotalTime));
		}

		// Setting both codecs to copy copies the audio and video streams as they are, without
		// re-encoding.
		commandsList.add("-c:a");
		commandsList.add("copy");
		commandsList.add("-c:v");
		commandsList.add("copy");
		
		// The output path must come last; if it was never set, a null element is added here.
		commandsList.add(mOutputFile);

		L.d("The commands: " + commandsList);

		String[] commands = new String[1];
		
		L.d("using new method");

		// The list always holds at least six elements, so toArray allocates a new full-size array
		// instead of filling the one-element one.
		mCommandsArray = commandsList.toArray(commands);
		mCommandsList = commandsList;
		
		L.d("Commands array: " + commands.length + ":" + commands);

		long now = System.currentTimeMillis();

		L.d("About to execute command: " + now + ":" + this);
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and milliseconds by subtracting each larger
	 * unit in turn, for example 3723004 gives 01:02:03.004. Hours are not wrapped at 24 and print
	 * with more digits past 99.
	 */
	public static String formatInterval(final long interval) {
		final long hr = TimeUnit.MILLISECONDS.toHours(interval);
		final long min = TimeUnit.MILLISECONDS.toMinutes(interval - TimeUnit.HOURS.toMillis(hr));
		final long sec = TimeUnit.MILLISECONDS.toSeconds(interval - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
		final long ms = TimeUnit.MILLISECONDS.toMillis(interval - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min) - TimeUnit.SECONDS.toMillis(sec));
		return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
	}

	public String[] getCommandArray() {
		return mCommandsArray;
	}

	@Override
	public String toString() {
		return "FFMPegTask: " + mCommandsArray; 
	}

	@Override
	public void finalize() {

		L.d("************************************ FINALIZING FFMPEGTASK *****************");
	}

	/**
	 * A non-static inner class, so an instance can only be created through an existing FFMpegTask.
	 */
	public class CropDimensions {

		int mStartingX = 0;
		int mStartingY = 0;
		int mCropHeight = 0;
		int mCropWidth = 0;

		/**
		 * The arguments come in x, y, width, height order, but toString emits width and height
		 * first: (10, 20, 640, 480) gives crop=640:480:10:20.
		 */
		public CropDimensions(int x,int y, int w, int h) {
			mStartingX = x;
			mStartingY = y;
			mCropWidth = w;
			mCropHeight = h;
		}

		public String toString() {
			//Format: crop=[out_w]:[out_h]:[x]:[y]
			return "crop=" + mCropWidth + ":" + mCropHeight + ":" + mStartingX + ":" + mStartingY;
		}
	}

	interface FFMpegTaskListener {
		public void executionComplete(String inputFilePath, boolean aborted);
	}

	/**
	 * Returns only the first input, and throws IndexOutOfBoundsException if none was added.
	 */
	public String getInputFile() {
		return mInputFile.get(0);
	}

	public String getOutputFile() {
		return mOutputFile;
	}

	public String getmCroppedOutputFile() {
		return mCroppedOutputFile;
	}

	public void setmCroppedOutputFile(String mCroppedOutputFile) {
		this.mCroppedOutputFile = mCroppedOutputFile;
	}

	/**
	 * The flag can only be raised; there is no way to clear it once set.
	 */
	public void setIsLastTask() {
		mIsLastTask = true;
	}
	
	public boolean getIsLastTask() {
		return mIsLastTask;
	}
	
	public void setClipMarker(ClipMarker m) {
		mClipMarker = m;
	}

	public ClipMarker getClipMarker() {
		return mClipMarker;
	}
}
