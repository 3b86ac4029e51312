package com.jalrotra.vello.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One user's part of a greet: its id, who made it and, for a new recording, its clip markers.
 */
public class Contribution implements Parcelable {

	@Expose
	@SerializedName("id")
	private String id = null;

	@Expose
	@SerializedName("originator_name")
	private String originatorName = null;

	/**
	 * Not in the server's data; gson leaves it null, so the getter creates it on first use.
	 */
	private ArrayList<ClipMarker> clipMarkers;

	public Contribution() { }

	public Contribution(String id) {
		this.id = id;
	}

	public String getId() { return id; }

	public String getOriginatorName() { return originatorName; }
	public void setOriginatorName(String originatorName) { this.originatorName = originatorName; }

	/**
	 * Appends a copy of the given markers, so later changes to the caller's list do not show here.
	 */
	public void addClipMarkers(ArrayList<ClipMarker> markers) {
		getClipMarkers().addAll(markers);
	}

	public ArrayList<ClipMarker> getClipMarkers() {
		if (clipMarkers == null)
			clipMarkers = new ArrayList<ClipMarker>();
		return clipMarkers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The parcel constructor reads these values in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(originatorName);
		dest.writeTypedList(getClipMarkers());
	}

	public static final Parcelable.Creator<Contribution> CREATOR = new Parcelable.Creator<Contribution>() {
		@Override
		public Contribution createFromParcel(Parcel in) {
			return new Contribution(in);
		}

		@Override
		public Contribution[] newArray(int size) {
			return new Contribution[size];
		}
	};

	private Contribution(Parcel in) {
		id = in.readString();
		originatorName = in.readString();
		clipMarkers = in.createTypedArrayList(ClipMarker.CREATOR);
	}
}
