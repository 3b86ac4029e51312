/*
 * Holds one greet: Gson fills the fields marked @Expose, and local state such as timeUpdated, the
 * contribution list and a thumbnail has no @Expose mark. Contributions live in two places, the
 * array filled from JSON and the ArrayList that addContribution, the latest-contribution getters
 * and parceling use; nothing here copies one into the other. Greets sort newest first by
 * timeUpdated through compareTo. They move between Android components as a Parcel that carries the
 * string fields and the ArrayList only.
 */
package com.jalrotra.vello.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import java.util.ArrayList;

public class Greet implements Comparable<Greet>, Parcelable {

    private VideoClipsPlayer previewer;

    @Expose
    @SerializedName("id")
    private String id = null;

    @Expose
    @SerializedName("title")
    private String title = null;

    @Expose
    @SerializedName("time_created")
    private String timeCreated = null;

    private String timeUpdated = null;

    @Expose
    @SerializedName("originatorid")
    private String originatorId = null;

    @Expose
    @SerializedName("originator_name")
    private String originatorName = null;

    @Expose
    @SerializedName("shareurl")
    private String shareUrl = null;

    @Expose
    @SerializedName("updated")
    private String recency = null;

    @Expose
    @SerializedName("likes")
    private String likes = null;

    @Expose
    @SerializedName("liked")
    private String liked = null;

    @Expose
    @SerializedName("contributions")
    private Contribution[] contributions = { new Contribution() };

    /**
     * The list that addContribution, both latest-contribution getters and parceling work on; it
     * starts empty.
     */
    private ArrayList<Contribution> contributionsAL = new ArrayList<Contribution>();

    private Bitmap thumbnail;


    /**
     * Constructor
     */
    public Greet () { }

    /**
     * Add a new contribution to the base greet class.
     */
    public void addContribution (Contribution contribution) {
        getContributionsAL().add(contribution);
    }

    /**
     * Gets the latest contribution
     */
    public Contribution getLatestContribution () {
        // Returns the most recently added element; the list must not be empty, or get throws
        // IndexOutOfBoundsException.
        return this.getContributionsAL().get(getContributionsAL().size()-1);
    }
    /**
     * Needs the same non-empty list as getLatestContribution and returns only that contribution's
     * id.
     */
    public String getLatestContributionId () {
        return this.getContributionsAL().get(getContributionsAL().size() - 1).getId();
    }

    public void printBuildStatus () {
        // Logs each field, printing Nope in place of a null value; the contribution array and list
        // are reported by size only.
        L.d(toString() + "Printing greet build status.");
        L.d("Greet Id: " + (id == null ? "Nope" : id));
        L.d("Title: " + (title == null ? "Nope" : title));
        L.d("Time Created: " + (timeCreated == null ? "Nope" : timeCreated));
        L.d("Time Updated: " + (timeUpdated == null ? "Nope" : timeUpdated));
        L.d("Originator Id: " + (originatorId == null ? "Nope" : originatorId));
        L.d("Originator Name: " + (originatorName == null ? "Nope" : originatorName));
        L.d("Share URL: " + (shareUrl == null ? "Nope" : shareUrl));
        L.d("Recency: " + (recency == null ? "Nope" : recency));
        L.d("Likes: " + (likes == null ? "Nope" : likes));
        L.d("Contributions Array Size: " + (contributions == null ? "Nope" : contributions.length));
        L.d("Contributions ArrayList Size: " + (contributionsAL == null ? "Nope" : contributionsAL.size()));
        L.d("Thumbnail exists? " + (thumbnail == null ? "Nope" : "True"));
    }


    /**
     * Compare to other greets for sorting, newest timeUpdated first
     */
    @Override
    public int compareTo(Greet another) {
        // Both timeUpdated values must parse as int, or parseInt throws NumberFormatException, and
        // it does so on null too. The method returns the other value minus this one, so larger
        // values come first: this 100 and other 200 give 100, which places this greet after the
        // other.
        int compareQuantity = Integer.parseInt(another.timeUpdated);
        return compareQuantity - Integer.parseInt(this.timeUpdated);
    }


	/**
	 * Getters & Setters
	 */

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getTimeCreated() { return timeCreated; }
	public void setTimeCreated(String timeCreated) { this.timeCreated = timeCreated; }

	public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }

    public String getOriginatorId() { return originatorId; }
    public void setOriginatorId(String originatorId) { this.originatorId = originatorId; }

	public String getOriginatorName() { return originatorName; }
	public void setOriginatorName(String originatorName) { this.originatorName = originatorName; }

	public String getShareUrl() { return shareUrl; }
	public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }

	public Contribution[] getContributionsArray() { return contributions; }
	public void setContributionsArray(Contribution[] contributionsArray) { this.contributions = contributionsArray; }

    /**
     * Returns the live list, so callers' changes to it show here.
     */
    public ArrayList<Contribution> getContributionsAL() { return contributionsAL; }
    /**
     * Keeps the given reference, so later changes to that list affect this greet.
     */
    public void setContributionsAL(ArrayList<Contribution> contributions) { this.contributionsAL = contributions; }

	public Bitmap getThumbnail() { return thumbnail; }
    public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }

	public String getRecency() { return recency; }
	public void setRecency(String recency) { this.recency = recency; }

	public String getLikes() { return likes; }
	public void setLikes(String likes) { this.likes = likes; }

	/**
	 * Null or any value other than "1" reads as not liked.
	 */
	public boolean isLiked () { return "1".equals(liked); }
	public void setLiked (boolean liked) { this.liked = liked ? "1" : "0"; }


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(timeCreated);
		dest.writeString(timeUpdated);
		dest.writeString(originatorId);
		dest.writeString(originatorName);
		dest.writeString(shareUrl);
		dest.writeString(recency);
		dest.writeString(likes);
		dest.writeString(liked);
		dest.writeList(contributionsAL);
	}

	public static final Parcelable.Creator<Greet> CREATOR = new Parcelable.Creator<Greet>() {
		@Override
		public Greet createFromParcel(Parcel in) {
			return new Greet(in);
		}

		@Override
		public Greet[] newArray(int size) {
			return new Greet[size];
		}
	};

	/**
	 * Field initializers still run, so after unparceling the array holds its default single
	 * Contribution and thumbnail is null. readArrayList uses Contribution's class loader to
	 * rebuild the list's elements.
	 */
	private Greet(Parcel in) {
		id = in.readString();
		title = in.readString();
		timeCreated = in.readString();
		timeUpdated = in.readString();
		originatorId = in.readString();
		originatorName = in.readString();
		shareUrl = in.readString();
		recency = in.readString();
		likes = in.readString();
		liked = in.readString();
		contributionsAL = in.readArrayList(Contribution.class.getClassLoader());
	}

}
