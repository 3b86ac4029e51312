/*
 * Shows one page of greets for a single sort state as a three-column grid inside a pull-to-refresh
 * container. onCreate restores data and state from the arguments that newInstance stores, and
 * onCreateView builds the container and the grid with an ExplorerAdapter over that array. Pulling
 * down calls the explore API with the callback made in onStart; on success it takes the array that
 * matches this page's state, fades the grid out, swaps in a new adapter and fades it back in. The
 * spinner stops when the fade-in starts, or right away on failure.
 */
package com.jalrotra.vello.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.ExplorerAdapter;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.ExploreDataResponse;

import java.util.Arrays;

public class ExploreGridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * data and state are set only through newInstance, which also keeps them in the arguments for
	 * a recreated fragment.
	 */
	private Greet[] data;
	private int state;
	private GridView grid;
	/**
	 * Length in milliseconds of each fade, so a refresh spends about one second fading out and
	 * back in.
	 */
	private static final int GRID_REFRESH_SPEED = 500;
	private ApiCallback refreshGridCallback;
	private SwipeRefreshLayout grid_container;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Parcelable[] greets = getArguments().getParcelableArray("data");
		// getParcelableArray returns a Parcelable[] that cannot be cast to Greet[], so the
		// elements are copied into a new Greet[]; a missing array stays null.
		data = greets == null ? null : Arrays.copyOf(greets, greets.length, Greet[].class);
		state = getArguments().getInt("state");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The refresh layout is the fragment's root view, with the grid as its only child.
		grid_container = new SwipeRefreshLayout(getActivity());
        //Define a Layout
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        																  RelativeLayout.LayoutParams.WRAP_CONTENT);
        grid_container.setLayoutParams(rl_params);
        //Set our RefreshListener
        grid_container.setOnRefreshListener(this);

		grid = new GridView(getActivity());
		grid.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		grid.setAdapter(new ExplorerAdapter(getActivity(), data, state));
		grid.setOnScrollListener(new GridScrollListener());
		grid.setNumColumns(3);
		grid_container.addView(grid);
		grid_container.setColorSchemeColors(getResources().getColor(R.color.velloblue),
											getResources().getColor(R.color.lightGrey),
											getResources().getColor(R.color.velloblue),
											getResources().getColor(R.color.lightGrey));
		return grid_container;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onStart()
	{	
		super.onStart();
		refreshGridCallback = new ApiCallback(){
			@SuppressWarnings("unchecked")
			@Override
			public <T> void success(T genericResponse)
			{
				ExploreDataResponse response = (ExploreDataResponse)genericResponse;
				// A state of RECENCY_STATE takes the recency array; any other value takes the
				// likes array.
				data = (state==ExploreFragment.RECENCY_STATE ? response.data.greetsbyrecency : response.data.greetsbylikes);
				
				grid.animate().alpha(0).setDuration(GRID_REFRESH_SPEED).setListener(new Animator.AnimatorListener(){
					@Override
					public void onAnimationStart(Animator animation){}
					@SuppressWarnings("deprecation")
					@Override
					public void onAnimationEnd(Animator animation)
					{
						// The new adapter is set while the grid is hidden and at alpha 0, so the
						// old contents never show next to the new ones.
						grid.setVisibility(View.GONE);
						grid.setAdapter(new ExplorerAdapter(getActivity(), data, state));
						grid.setVisibility(View.VISIBLE);
						grid.animate().alpha(1).setDuration(GRID_REFRESH_SPEED).setListener(new Animator.AnimatorListener(){
							@Override
							public void onAnimationStart(Animator animation)
							{
								// The spinner stops as soon as the fade-in begins, not when it
								// ends.
								grid_container.setRefreshing(false);
							}
							@Override
							public void onAnimationEnd(Animator animation) {}
							@Override
							public void onAnimationCancel(Animator animation) {}
							@Override
							public void onAnimationRepeat(Animator animation) {}
						}).start();
					}
					@Override
					public void onAnimationCancel(Animator animation) {}
					@Override
					public void onAnimationRepeat(Animator animation) {}
				}).start();
			}
			@Override
			public <T> void failure(T msg) {
				L.d("failed: unable to refresh grid:"+state);
				grid_container.setRefreshing(false);
			}
		};
	}

	/**
	 * Setting the fields directly serves this instance, and the Bundle lets a fragment recreated
	 * by the system rebuild them in onCreate.
	 */
	public static ExploreGridFragment newInstance(Greet[] data, int state) {
		ExploreGridFragment f = new ExploreGridFragment();
		f.data = data;
		f.state = state;
		Bundle b = new Bundle();
		b.putParcelableArray("data", data);
		b.putInt("state", state);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onRefresh()
	{
		// Offline, the user gets a toast and no request is made.
		if(BaseActivity.isOnline()){
			L.d("refreshing");
			grid_container.setRefreshing(true);
			BaseActivity.ApiCall("getexplore", refreshGridCallback, new ExploreDataResponse(), ExploreDataResponse.class);
		}
		else
			L.usertoast("No internet connection.");
	}
	
	public SwipeRefreshLayout getGridRefresher()
	{
		return grid_container;
	}
	
	private class GridScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Clears Picasso's image cache on each scroll callback, which fires many times during
			// one scroll.
			PicassoTools.clearCache(Picasso.with(JalroTra.getAppContext()));
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	}
}
