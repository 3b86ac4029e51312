package com.jalrotra.vello.model;

import android.media.MediaRecorder;

import com.jalrotra.vello.widget.CameraView;

import java.io.IOException;
import java.util.ArrayList;

public class VelloRecordingSession {

	public static final int HARD_RECORDING_LIMIT = 12000;
	public static final int SOFT_RECORDING_LIMIT = 10000;
	public static final int MINIMUM_CONTRIBUTION_DURATION = 100;


	private CameraView camera;
	private MediaRecorder recorder;
	private String recording_path;
	private volatile boolean recording;
	private ArrayList<ClipMarker> clipMarkers = new ArrayList<ClipMarker>();
	private ClipMarker currentMarker = null;
	private volatile long startTime = 0;
	private int duration = 0;

	public void init(CameraView camera, String recording_path){
		this.recording_path = recording_path;
		this.camera = camera;

		recorder = new MediaRecorder();
		// The camera must be unlocked before setCamera so that MediaRecorder can take it over.
		camera.getCamera().unlock();
		recorder.setCamera(camera.getCamera());
		recording = false;
		recorder.setOrientationHint(camera.isFront() ? 270: 90);
		// MediaRecorder needs its sources set before the output format, and the encoders, size and
		// output file after it.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		recorder.setVideoSize(640, 480);
		recorder.setOutputFile(recording_path);
		recorder.setMaxDuration(60000);
		// 50,000,000 bytes.
		recorder.setMaxFileSize((200*1000000)/4);

		recorder.setVideoEncodingBitRate(1000000);
		recorder.setVideoFrameRate(30);

		recorder.setAudioEncodingBitRate(128000);
		recorder.setAudioSamplingRate(44100);
	}

	public void createClip(int recordingSessionNumber) {
		currentMarker = new ClipMarker();
		currentMarker.setRecordingSessionParent(recordingSessionNumber);
		// startTime is set by the thread in beginRecording, so it is 0 if recording has not
		// started yet.
		currentMarker.setAbsoluteStartTime(startTime);
	}

	/**
	 * createClip must run first. Clips of 100 ms or less are dropped and are not added to
	 * duration. Before init (the camera has not loaded yet) there is no camera to ask.
	 */
	public void finishClip() {
		currentMarker.setEndTime();
		currentMarker.setFrontCamera(camera != null && camera.isFront());
		//Do not allow anything less than 100 milliseconds
		if (currentMarker.getDuration() > MINIMUM_CONTRIBUTION_DURATION) {
			duration += currentMarker.getDuration();
			clipMarkers.add(currentMarker);
		}
		currentMarker = null;
	}

	public void beginRecording(){
		if (recorder != null) {
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// start() runs on its own thread, so recording and startTime change shortly after this
			// method returns; recording is flagged once start() has succeeded and startTime is set.
			new Thread() {
				public void run() {
					recorder.start();
					startTime = System.currentTimeMillis();
					recording = true;
				}
			}.start();
		}
	}

	public void clean(){
		if (recorder != null){
			recorder.release();
		}
	}

	public boolean isRecording(){
		return recording;
	}

	public long getStartTime(){
		return startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public ArrayList<ClipMarker> getClipMarkers() {
		return clipMarkers;
	}

	public ClipMarker getCurrentMarker() {
		return currentMarker;
	}

	public String getRecordingPath() {
		return recording_path;
	}
}
