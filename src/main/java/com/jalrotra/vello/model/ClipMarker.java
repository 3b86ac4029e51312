/*
 * Records one clip's timing as wall-clock milliseconds plus start and end sample positions, and
 * sends it between Android components as a Parcel. getRelativeStartTime and getRelativeEndTime
 * turn the times into seconds measured from the absolute start set by setAbsoluteStartTime.
 * getDuration reports a growing live length while the clip's end is still unset.
 */
package com.jalrotra.vello.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrotra.vello.util.L;

public class ClipMarker implements Parcelable {
	/**
	 * Subtracted from the start time in setmStartTime and added to the absolute start in
	 * setAbsoluteStartTime; the constructors and setEndTime do not apply it.
	 */
	private static int STUPID_ANDROID_FACTOR = 685;

	private double mStartSample;
	private double mEndSample;
	private long mStartTime = 0;
	private long mEndTime = 0;
	private long mAbsoluteStartTime;
	private int recordingSessionParent = -1;
	private boolean frontCamera = false;

	/**
	 * Starts the clip at the current time; the end stays 0 until setEndTime is called.
	 */
	public ClipMarker(){
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Takes both times as given, and leaves the absolute start at 0 until setAbsoluteStartTime is
	 * called.
	 */
	public ClipMarker(long startTime, long endTime) {
		mStartTime = startTime;
		mEndTime = endTime;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setmStartTime(long mStartTime) {
		this.mStartTime = (mStartTime - STUPID_ANDROID_FACTOR);
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	public void setEndTime() {
		mEndTime = System.currentTimeMillis();
	}

	/**
	 * A finished clip gives end minus start, so start 1000 and end 3500 give 2500. If the end is 0
	 * or not after the start, it gives the time elapsed since start, which grows on each call. A
	 * start of 0 gives 0.
	 */
	public int getDuration() {
		if (mStartTime > 0 && (mEndTime > mStartTime)) {
			return (int) (mEndTime - mStartTime);
		} else if (mStartTime > 0) {
			return (int) (System.currentTimeMillis() - mStartTime);
		} else {
			return 0;
		}
	}

	/**
	 * Divides by 1000 as a float, so 2500 ms becomes 2.5.
	 */
	public float getDurationInSeconds() {
		return ((float)getDuration()/1000f);
	}


	public void setStartSample(double startSample) {
		L.d("Setting start sample for clip that starts at " + this.mStartTime + ": for: " + startSample);
		mStartSample = startSample;
	}

	public void setEndSample(double endSample) {
		L.d("Setting end sample for clip that starts at " + this.mStartTime + ": for: " + endSample);
		mEndSample = endSample;
	}

	public double getStartSample() {
		return mStartSample;
	}

	public double getEndSample() {
		return mEndSample;
	}

	/**
	 * For example, 10000 stores 10685, so a clip whose start time is 12685 gets a relative start
	 * of 2.0 seconds.
	 */
	public void setAbsoluteStartTime(long mActualVideoStartTime) {
		this.mAbsoluteStartTime = STUPID_ANDROID_FACTOR + mActualVideoStartTime;
	}

	public float getRelativeStartTime() {
		//Reference this to the absolute start of the original video, and then convert to
		//float seconds
		return ((float)(mStartTime-mAbsoluteStartTime)/1000f);
	}

	public float getRelativeEndTime() {
		//Reference this to the absolute start of the original video, and then convert to
		//float seconds
		return ((float)(mEndTime-mAbsoluteStartTime)/1000f);
	}

	public int getRecordingSessionParent() {
		return recordingSessionParent;
	}

	public void setRecordingSessionParent(int recordingSessionParent) {
		this.recordingSessionParent = recordingSessionParent;
	}

	public boolean isFrontCamera() {
		return frontCamera;
	}

	public void setFrontCamera(boolean frontCamera) {
		this.frontCamera = frontCamera;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field.
	 */
	public ClipMarker(Parcel in) {
		mStartTime = in.readLong();
		mEndTime = in.readLong();
		mStartSample = in.readDouble();
		mEndSample = in.readDouble();
		mAbsoluteStartTime = in.readLong();
		recordingSessionParent = in.readInt();
		// Any int other than 1 reads back as false.
		frontCamera = (in.readInt()==1) ? true : false;
	}
	public static final Parcelable.Creator<ClipMarker> CREATOR = new Parcelable.Creator<ClipMarker>() {
        public ClipMarker createFromParcel(Parcel in) {
            return new ClipMarker(in);
        }

        public ClipMarker[] newArray(int size) {
            return new ClipMarker[size];
        }
    };
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * frontCamera is written as an int, 1 for true and 0 for false, because the reading
	 * constructor expects an int there.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mStartTime);
		out.writeLong(mEndTime);
		out.writeDouble(mStartSample);
		out.writeDouble(mEndSample);
		out.writeLong(mAbsoluteStartTime);
		out.writeInt(recordingSessionParent);
		out.writeInt((frontCamera) ? 1 : 0);
	}

	@Override
	public String toString() {
		return "ClipMarker: " + this.getRelativeStartTime() + ":" + this.getRelativeEndTime() + " ======> " + this.getDurationInSeconds() + ":" + this.getStartSample() + "->" + this.mEndSample + "........." + this.mStartTime + ":" + this.mEndTime;
	}
}
