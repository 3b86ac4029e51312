/*
 * Shows a two-page pager of greet grids, one ordered by recency and one by likes, under a header
 * whose two sort icons mark the current page. onStart looks up the views in the activity and
 * builds the listeners and the API callback; onResume then fetches the explore data, unless this
 * view already has it, behind a progress dialog. On success both arrays are kept and handed to a
 * new ExploreGridsAdapter. Page swipes and the sort toggle both go through updateDisplay, which
 * keeps state, the pager page and the icon look in step; onDestroyView clears loaded so that a new
 * view fetches again.
 */
package com.jalrotra.vello.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.ExploreGridsAdapter;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.ExploreDataResponse;
import com.jalrotra.vello.widget.TouchableParentLinearLayout;

public class ExploreFragment extends BaseFragment
{

	private ViewPager explorer_viewer;
	private ImageView b_menu, b_camera;
	private LinearLayout b_recency_sort, b_likes_sort;
	private TouchableParentLinearLayout b_sort_toggle;
	/**
	 * These values double as pager page indexes: page 0 is recency and page 1 is likes, as
	 * onPageSelected and setCurrentItem both rely on.
	 */
	public static final int RECENCY_STATE = 0, LIKES_STATE = 1;
	private final int INITIAL_STATE = RECENCY_STATE;
	private int state = INITIAL_STATE; 
	/**
	 * The inactive sort icon is scaled to 0.7 of its size and drawn at half alpha, while the
	 * active one is at full size and alpha.
	 */
	private final float ICON_MINIMIZE_PERCENT = .7f;
	private ApiCallback getExploreCallback;
	private ProgressDialog mDialog;
	/**
	 * Set only by a successful fetch; onResume skips the request while it is true.
	 */
	private boolean loaded = false;
	private Greet[] greetsByLikes, greetsByRecency;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_explore, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// initViews also creates getExploreCallback, and Android calls onStart before onResume, so
		// the callback exists before loadExplorerData uses it.
		initViews();
	}

	private void initViews()
	{
		L.d("init views");
		b_menu = (ImageView)getActivity().findViewById(R.id.explore_page_menu_toggle);
		b_camera = (ImageView)getActivity().findViewById(R.id.explore_page_create_button);
		b_recency_sort = (LinearLayout)getActivity().findViewById(R.id.explore_page_recency_sort_container);
		b_likes_sort = (LinearLayout)getActivity().findViewById(R.id.explore_page_favorite_sort_container);
		b_sort_toggle = (TouchableParentLinearLayout)getActivity().findViewById(R.id.explore_page_secondary_header);
		
		explorer_viewer = (ViewPager)getActivity().findViewById(R.id.explore_page_grids_container);

		initListeners();
	}
	private void initListeners()
	{
		explorer_viewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int pageNum){
				// Mirrors a swipe into state and the icons; with state already matching,
				// setCurrentItem in updateDisplay asks for the page that is already showing.
				if(pageNum==RECENCY_STATE)
					updateDisplay(RECENCY_STATE);
				if(pageNum==LIKES_STATE)
					updateDisplay(LIKES_STATE);
			}
		});
		b_menu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { BaseActivity.getInstance().getNavDrawer().open(); }
		});
		b_camera.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { BaseActivity.getInstance().clickStartVello(v); }
		});
		b_sort_toggle.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Switches to the other state: from 0 (recency) it asks for 1 (likes), and from 1
				// it asks for 0.
				updateDisplay(state==RECENCY_STATE?LIKES_STATE:RECENCY_STATE);
				// Returning false leaves the touch event unconsumed by this listener.
				return false;
			}
		});
		getExploreCallback = new ApiCallback(){
			@SuppressWarnings("unchecked")
			@Override
			public <T> void success(T genericResponse) {
				ExploreDataResponse response = (ExploreDataResponse) genericResponse;
				// Nulling the dialog after dismissing it lets the next loadExplorerData create a
				// fresh one.
				if(mDialog!=null) mDialog.dismiss();
				mDialog = null;
				greetsByLikes = response.data.greetsbylikes;
				greetsByRecency = response.data.greetsbyrecency;
				// Marking the data loaded stops onResume from fetching again for this view.
				loaded = true;
				loadVellosDisplay(state);
			}
			@Override
			public <T> void failure(T msg) {
				L.d("failed: Unable to explore...");
				if(mDialog!=null) mDialog.dismiss();
				mDialog = null;
			}
		};
	}

	private void loadVellosDisplay(int currentState)
	{
		L.d("Show explorer");
		// A new adapter is built on each load, so the pager always reflects the latest pair of
		// arrays.
		explorer_viewer.setAdapter(new ExploreGridsAdapter(BaseActivity.getInstance().getSupportFragmentManager(),
													  	   greetsByRecency, greetsByLikes));
		b_recency_sort.animate().alpha(1).scaleX(1).scaleY(1).start();
		b_likes_sort.animate().alpha(.5f).scaleX(ICON_MINIMIZE_PERCENT).scaleY(ICON_MINIMIZE_PERCENT).start();
	}

	private void updateDisplay(int requestedState)
	{
		// Any value other than 0 or 1 only logs and leaves state, page and icons as they were.
		if(requestedState == RECENCY_STATE || requestedState == LIKES_STATE)
		{
			state = requestedState;
			if(state == RECENCY_STATE)
			{
				L.d("Switching to recency");
				explorer_viewer.setCurrentItem(RECENCY_STATE, true);
				b_recency_sort.animate().alpha(1).scaleX(1).scaleY(1).start();
				b_likes_sort.animate().alpha(.5f).scaleX(ICON_MINIMIZE_PERCENT).scaleY(ICON_MINIMIZE_PERCENT).start();
			}
			if(state == LIKES_STATE)
			{
				L.d("Switching to likes");
				explorer_viewer.setCurrentItem(LIKES_STATE, true);
				b_recency_sort.animate().alpha(.5f).scaleX(ICON_MINIMIZE_PERCENT).scaleY(ICON_MINIMIZE_PERCENT).start();
				b_likes_sort.animate().alpha(1).scaleX(1).scaleY(1).start();
			}
		}
		else
			L.d("Invalid state param.");
	}
	
	/**
	 * Offline, nothing is requested and loaded stays false, so the next onResume tries again.
	 */
	private void loadExplorerData()
	{
		if (BaseActivity.isOnline()) {
			// A request still pending keeps its dialog; a second one would never be dismissed.
			if (mDialog == null) showProgressDialog();
			L.d("Hitting server.");
			BaseActivity.ApiCall("getexplore", getExploreCallback, new ExploreDataResponse(), ExploreDataResponse.class);
		}
		else
			L.d("No internet connection.");
	}
	
	public void showProgressDialog()
	{
		mDialog = new ProgressDialog(getActivity(), R.style.ProgressTheme);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
		//center dialog
		mDialog.getWindow().setGravity(Gravity.TOP);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// With TOP gravity, y is the dialog's offset from the top: a 1920-pixel window puts it 960
		// pixels down.
		lp.y = BaseActivity.getWINDOW_HEIGHT()/2;
		mDialog.getWindow().setAttributes(lp);
	}
	
	@Override
	public void onPause() { 
		super.onPause();
		L.d("Pause");
		// Clears Picasso's image cache every time the fragment pauses.
		PicassoTools.clearCache(Picasso.with(JalroTra.getAppContext()));
	}
		
	@Override
	public void onResume() {
		super.onResume();
		L.d("Resume");
		if(!loaded)
			loadExplorerData();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Back from the back stack the fragment gets a new view, whose pager needs the data again.
		loaded = false;
	}

	static ExploreFragment newInstance() { return new ExploreFragment(); }
}
