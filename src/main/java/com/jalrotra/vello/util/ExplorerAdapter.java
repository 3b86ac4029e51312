/*
 * Builds one square explore-grid cell per greet, creating fresh views on every call without using
 * convertView. The preview image is fetched by Picasso from a server URL keyed by greet id. A
 * translucent strip along the bottom shows the like count or the greet's age, depending on state.
 * Tapping the cell opens that greet in ExistingVelloFragment.
 */
package com.jalrotra.vello.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalrotra.vello.R;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.ui.ExistingVelloFragment;
import com.jalrotra.vello.ui.ExploreFragment;

public class ExplorerAdapter extends BaseAdapter{
	/* Render fields */
	private Greet[] data;
	private Activity activity;

	/* State for types of display */
	private int state; // 1 = like, otherwise recency

	public ExplorerAdapter(Activity activity, Greet[] data, int state) {
		this.activity = activity;
		this.data = data;
		this.state = state;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView thumbnail = new ImageView(activity);
		// Each side is a third of the window width; the cell's outer layout uses the same size.
		thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(BaseActivity.getWINDOW_WIDTH() / 3,
				BaseActivity.getWINDOW_WIDTH() / 3));
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		thumbnail.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				// load vello
				BaseActivity.getInstance().addFragment(
						ExistingVelloFragment.newInstance(
								data[position], ExistingVelloFragment.EXPLORE_ORIGIN),
								"slideInNew");
				
			}
		});

		// The placeholder is the background, so it shows behind the image until Picasso fills it.
		thumbnail.setBackground(activity.getResources().getDrawable(R.drawable.placeholder));
		String imageUrl = BaseActivity.getServerUrl() + "/greet-asset/getpreviewimage?greetid=" +
				data[position].getId() + "&size=small";
		Picasso.with(activity).load(imageUrl).into(thumbnail);

		LinearLayout label = new LinearLayout(activity);
		label.setOrientation(LinearLayout.HORIZONTAL);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setBackgroundColor(Color.BLACK);
		label.setAlpha(0.75f);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pins the label strip to the bottom of the cell.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		ImageView item_icon = new ImageView(activity);
		item_icon.setPadding(8, 8, 8, 8);

		LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(50, 50);
		TextView item_info = new TextView(activity);
		LinearLayout.LayoutParams info_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		icon_params.setMargins(8, 8, 8, 8);

		label.addView(item_icon, icon_params);
		label.addView(item_info, info_params);

		if (state == ExploreFragment.LIKES_STATE) {
			// Liked
			item_icon.setImageResource(R.drawable.liked_white);
			item_info.setText("" + data[position].getLikes());
		} else {
			// Fresh
			item_icon.setImageResource(R.drawable.recency_white);
			// Age in milliseconds: now minus the recency value, read as seconds and multiplied by
			// 1000.
			long recency = System.currentTimeMillis()
					- (Long.parseLong(data[position].getRecency()) * 1000);

			// The largest nonzero unit wins. Ten days (864000000 ms) gives 0 years and 1 week, so
			// "1 w"; 3 h 20 m gives "3 h". Days are taken mod 7 so they only count under a week. A
			// future time makes every unit zero or negative and falls through to "Just now".
			int years = (int) (recency / 31536000000L);
			int weeks = (int) (recency / 604800000);
			int days = (int) (recency / 86400000) % 7;
			int hours = (int) (recency / 3600000) % 24;
			int mins = (int) (recency / 60000) % 60;
			

			String recency_display = "";
			if (years > 0) {
				recency_display = years + " y";
			} else if (weeks > 0) {
				recency_display = weeks + " w";
			} else if (days > 0) {
				recency_display = days + " d";
			} else if (hours > 0) {
				recency_display = hours + " h";
			} else if (mins > 0) {
				recency_display = mins + " m";
			} else {
				recency_display = "Just now";
			}

			item_info.setText(recency_display);
		}

		RelativeLayout display = new RelativeLayout(activity);
		// AbsListView.LayoutParams are used because this layout is the row view handed back to the
		// grid.
		display.setLayoutParams(new AbsListView.LayoutParams(BaseActivity.getWINDOW_WIDTH() / 3,
				BaseActivity.getWINDOW_WIDTH() / 3));
		display.setPadding(8,8,8,8);
		display.removeAllViews();

		display.addView(thumbnail);
		display.addView(label, params);

		return display;
	}
}
