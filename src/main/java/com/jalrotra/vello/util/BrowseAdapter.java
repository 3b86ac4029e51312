/*
 * Feeds a list of greets, exposing only the first vellosOnDisplay rows and widening that window by
 * five as rows near its end are bound. Each row gets its own tap handlers for share, add clip,
 * like and thumbnail. A like tap changes the icon, animates it, sends the like or unlike call and
 * flips the greet's flag in data. onShareClick builds a chooser around an email intent, with extra
 * entries for matching send targets. refill swaps the array and redraws the list.
 */
package com.jalrotra.vello.util;

import android.animation.Animator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.model.Preferences;
import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.ui.CameraFragment;
import com.jalrotra.vello.ui.ExistingVelloFragment;
import com.jalrotra.vello.util.networking.response.StatusResponse;
import com.jalrotra.vello.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class BrowseAdapter extends BaseAdapter {

	/**
	 * Static and reassigned by each constructor, so every instance uses the inflater of the latest
	 * activity.
	 */
	private static LayoutInflater inflater = null;

	/* Render fields */
	private Greet[] data;
	/**
	 * Rows reported by getCount; starts at 10 and grows in steps of LOAD_INCREMENT.
	 */
	private int vellosOnDisplay;

	/**
	 * Decoded once per adapter and shown for any greet whose thumbnail is still null.
	 */
	Bitmap defaultImage;

	private final int LOAD_INCREMENT = 5;

	private final int LIKE_ANIMATION_DURATION = 150;
	private final float LIKE_ANIMATION_SCALE = 1.15f;

	private Activity activity;

	public BrowseAdapter(Activity activity, Greet[] data) {
		this.activity = activity;
		this.data = data;
		this.vellosOnDisplay = 10;
		this.defaultImage = BitmapFactory.decodeResource(this.activity
				.getResources(), R.drawable.silhouette);
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clamps into 0..data.length; for example -2 becomes 0, and 20 with 13 greets becomes 13.
	 */
	private void setVellosOnDisplay(int count) {
		if (count < 0)
			this.vellosOnDisplay = 0;
		else if (count <= data.length)
			this.vellosOnDisplay = count;
		else
			this.vellosOnDisplay = data.length;
	}

	public int getVellosOnDisplay() {
		return this.vellosOnDisplay;
	}

	/**
	 * Grows while greets remain, clamped to their number: with 10 shown and 13 greets the count
	 * becomes 13. The list is told, so its next layout expects the new count.
	 */
	private void requestLoadIncrease() {
		// Request next set
		int val = this.vellosOnDisplay + LOAD_INCREMENT;
		// Once every greet is shown nothing changes and no redraw is requested, so repeated
		// triggers are harmless.
		if (this.vellosOnDisplay < data.length) {
			setVellosOnDisplay(val);
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		// The min keeps the count inside the array after refill supplies fewer greets than the
		// window; a window of 15 with 8 greets gives 8.
		return data == null ? 0 : Math.min(vellosOnDisplay, data.length);
	}

	public Object getItem(int position) {
		// Returns the position rather than the greet; the greet is read from data by index.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Runs after the scale-up finishes and shrinks the view back to normal size over the same
	 * duration, so a tap shows a short pulse.
	 */
	private class LikeAnimationListener implements Animator.AnimatorListener {
		View animating = null;

		public LikeAnimationListener(View animating) {
			this.animating = animating;
		}

		@Override
		public void onAnimationCancel(Animator arg0) {

		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			// The listener is cleared first because a view's animator keeps it; otherwise the end
			// of this shrink would start another shrink.
			animating.animate().setListener(null).scaleX(1).scaleY(1).setDuration(
					LIKE_ANIMATION_DURATION).start();
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {

		}

		@Override
		public void onAnimationStart(Animator arg0) {

		}

	}
	
	/**
	 * The chooser's base intent is a message/rfc822 email. Installed text/plain ACTION_SEND
	 * handlers whose package names contain one of the listed substrings are added as labelled
	 * entries.
	 */
	public static void onShareClick(View v, String url, String title) {

		Resources res = BaseActivity.getInstance().getResources();

		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);

		// Native email client
		emailIntent.putExtra(
				Intent.EXTRA_TEXT,
				res.getString(R.string.email_share_1) + title
						+ res.getString(R.string.email_share_2) + url
						+ res.getString(R.string.email_share_3));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				res.getString(R.string.email_share_subject_1) + title
						+ res.getString(R.string.email_share_subject_2));
		emailIntent.setType("message/rfc822");

		PackageManager pm = JalroTra.getInstance().getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		Intent openInChooser = Intent.createChooser(emailIntent,
				"Share a Vello");

		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			// Extract the label, append it, and repackage it in a
			// LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// An email-client match gets no entry of its own; it pins the chooser's base email
			// intent to that package.
			if (packageName.contains("android.email")) {
				emailIntent.setPackage(packageName);
			} else if (packageName.contains("twitter")
					|| packageName.contains("facebook.katana")
					|| packageName.contains("talk")
					|| packageName.contains("mms")
					|| packageName.contains("android.gm")) {
				// Each kept target gets an explicit component, so choosing it opens that exact
				// activity with text shaped for it.
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Branch order decides the text when a package name matches several substrings; a
				// name containing both "twitter" and "talk" gets the twitter text.
				if (packageName.contains("twitter")) {
					intent.putExtra(Intent.EXTRA_TEXT, res
							.getString(R.string.twitter_share_1)
							+ title
							+ res.getString(R.string.twitter_share_2)
							+ url);
				} else if (packageName.contains("facebook")) {
					intent.putExtra(Intent.EXTRA_TEXT, url);
				} else if (packageName.contains("mms")
						|| packageName.contains("talk")) {
					intent.putExtra(Intent.EXTRA_TEXT, res
							.getString(R.string.sms_share_1)
							+ title
							+ res.getString(R.string.sms_share_2)
							+ url
							+ res.getString(R.string.sms_share_3));
				} else if (packageName.contains("android.gm")) {
					intent.putExtra(
							Intent.EXTRA_TEXT,
							res.getString(R.string.email_share_1)
									+ title
									+ res.getString(R.string.email_share_2)
									+ url
									+ res.getString(R.string.email_share_3));
					intent.putExtra(Intent.EXTRA_SUBJECT,
							res.getString(R.string.email_share_subject_1)
									+ title
									+ res.getString(R.string.email_share_subject_2));
					intent.setType("message/rfc822");
				}

				// Labelled with the app's own label and icon so the entry looks like the chooser's
				// normal targets.
				intentList.add(new LabeledIntent(intent, packageName, ri
						.loadLabel(pm), ri.icon));
			}
		}

		// convert intentList to array
		LabeledIntent[] extraIntents = intentList
				.toArray(new LabeledIntent[intentList.size()]);

		// EXTRA_INITIAL_INTENTS puts these labelled intents ahead of the chooser's own list of
		// targets.
		openInChooser
				.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		BaseActivity.getInstance().startActivity(openInChooser);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.vello_list_item, null);

		// position is below getCount, so it lies inside both the window and data.
		final Greet item = data[position];

		vi.setTag(position);

		TextView title = (TextView) vi.findViewById(R.id.txt_vello_title);
		TextView recipient = (TextView) vi.findViewById(R.id.txt_action_name);
		TextView date = (TextView) vi.findViewById(R.id.txt_creation_date);

		ImageView imgShare = (ImageView) vi.findViewById(R.id.img_share);
		imgShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// item is captured per bind, so a recycled row's handlers act on the greet it
				// currently shows.
				onShareClick(v, item.getShareUrl(), item.getTitle());
			}
		});

		CustomFontTextView addClip = (CustomFontTextView) vi
				.findViewById(R.id.txt_add_clip);
		addClip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("action", "add");
				// isoriginator is true when the stored user id matches the greet's originator id,
				// ignoring case.
				b.putBoolean("isoriginator", Preferences.userid
						.equalsIgnoreCase(item.getOriginatorId()));
				L.d("Printing greet: " + item.getId());
				BaseActivity.getInstance().addFragment(
						CameraFragment.newInstance(b, item), "slideInNew");
			}
		});

		final ImageView like_option = (ImageView) vi
				.findViewById(R.id.feed_like_option);
		// The icon is set on every bind because a recycled row still holds the previous greet's
		// drawable.
		if (item.isLiked())
			like_option.setImageDrawable(vi.getResources().getDrawable(
					R.drawable.liked_teal));
		else
			like_option.setImageDrawable(vi.getResources().getDrawable(
					R.drawable.unliked_teal));

		// Toggle the like state: update the icon right away, animate it,
		// call the matching API (like vs. unlike) and store the new state
		like_option.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// When offline, the tap only shows a toast; the icon and the liked flag stay
				// unchanged.
				if (BaseActivity.isOnline()) {
					// The icon and flag change before the server answers, and likeCallback only
					// logs, so a response never changes them back.
					if (item.isLiked()) {
						// Call UNLIKE
						like_option.setImageDrawable(v.getResources()
								.getDrawable(R.drawable.unliked_teal));

						like_option.animate().scaleY(LIKE_ANIMATION_SCALE)
								.scaleX(LIKE_ANIMATION_SCALE).setDuration(
										LIKE_ANIMATION_DURATION).setListener(
										new LikeAnimationListener(like_option))
								.start();

						BaseActivity.ApiCall("unlike", likeCallback,
								new StatusResponse(), StatusResponse.class,
								JalroTra.getAccessToken(), item.getId());

						// Written to data so the next bind of this row reads the new state and
						// draws the matching icon.
						data[position].setLiked(false);
					} else {
						// Call LIKE
						like_option.setImageDrawable(v.getResources()
								.getDrawable(R.drawable.liked_teal));

						like_option.animate().scaleY(LIKE_ANIMATION_SCALE)
								.scaleX(LIKE_ANIMATION_SCALE).setDuration(
										LIKE_ANIMATION_DURATION).setListener(
										new LikeAnimationListener(like_option))
								.start();

						BaseActivity.ApiCall("like", likeCallback,
								new StatusResponse(), StatusResponse.class,
								JalroTra.getAccessToken(), item.getId());

						data[position].setLiked(true);
					}
				} else {
					L.usertoast("No internet connection.");
				}
			}
		});

		ImageView thumbnail = (ImageView) vi.findViewById(R.id.img_vello_preview);
		// Fill contributions
		item.setContributionsAL(new ArrayList<Contribution>());
		for (Contribution c : item.getContributionsArray()) {
			item.addContribution(c);
		}

		thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pass single vello object to ExistingVelloFragment
				item.printBuildStatus();

				BaseActivity.getInstance().addFragment(
						ExistingVelloFragment.newInstance(item, ExistingVelloFragment.FEED_ORIGIN),
						"slideInNew");

			}
		});

		// Setting all values in listview
		title.setText(item.getTitle());
		recipient.setText((item.getOriginatorName().equals(Preferences.name) ? "You"
				: item.getOriginatorName())
				+ " created");
		if (item.getThumbnail() == null) {
			thumbnail.setImageBitmap(defaultImage);
		} else {
			thumbnail.setImageBitmap(item.getThumbnail());
		}
		try {
			// The value is read as seconds and multiplied by 1000 to get the milliseconds
			// DateUtils expects. A result that starts with 'i' is shown as "Just now", and any
			// parse failure leaves the date blank.
			long timestamp = Long.parseLong(item.getTimeCreated());
			CharSequence dateAgo = DateUtils
					.getRelativeTimeSpanString(1000 * timestamp);
			if (dateAgo.charAt(0) == 'i')
				dateAgo = "Just now";
			date.setText(dateAgo);
		} catch (Exception e) {
			date.setText("");
		}
		// Uses ==, so the window grows only when the row three before its end is bound: with 10
		// shown that is position 7, and then 12 once 15 are shown.
		if ((position + 3) == vellosOnDisplay) {
			requestLoadIncrease();
		}
		return vi;
	}

	/**
	 * Shared by both the like and unlike calls; it logs and leaves the icon and flag alone.
	 */
	ApiCallback likeCallback = new ApiCallback() {

		@Override
		public <T> void success(T genericResponse) {
			L.d("Liked.");
		}

		@Override
		public <T> void failure(T genericResponse) {
			L.d("Failed to like.");
		}

	};

	/**
	 * The window is not reset here; getCount's min keeps it within the new array.
	 */
	public void refill(Greet[] data) {
		this.data = null;
		this.data = data;
		this.notifyDataSetChanged();
	}

}
