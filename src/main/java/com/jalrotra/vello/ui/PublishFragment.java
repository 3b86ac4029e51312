/*
 * Keeps the greet given to newInstance and, each time the fragment starts, shows its title and
 * binds the three buttons; the Facebook and continue buttons open a new screen with the sliding
 * transition, handing it the same greet.
 */
package com.jalrotra.vello.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.BrowseAdapter;

/**
 * Shown after a new Vello is uploaded: share it, post it to Facebook, or continue to watch it.
 */
public class PublishFragment extends BaseFragment {

	/**
	 * Set only by newInstance, and onStart reads it at once, so it must be non-null before the
	 * fragment starts.
	 */
	private Greet greet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_publish, container, false);
	}

	@Override
	public void onStart() {
		// The buttons are bound in onStart, so they are bound again whenever this screen comes
		// back from the back stack with a new view.
		super.onStart();
		((TextView) getView().findViewById(R.id.text_title)).setText(greet.getTitle());

		// The share address arrives with completecontribution's reply, so it is read on click.
		getView().findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowseAdapter.onShareClick(v, greet.getShareUrl(), greet.getTitle());
			}
		});

		getView().findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFragment(FacebookShareFragment.newInstance(greet), "slideInNew");
			}
		});

		getView().findViewById(R.id.whats_next_finished).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFragment(ExistingVelloFragment.newInstance(greet, ExistingVelloFragment.CREATION_ORIGIN), "slideInNew");
			}
		});
	}

	public static PublishFragment newInstance(Greet greet) {
		PublishFragment f = new PublishFragment();
		f.greet = greet;
		return f;
	}
}
