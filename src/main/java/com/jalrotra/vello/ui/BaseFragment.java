/*
 * Abstract base for the app's fragments: the constructor logs each new instance, and the helpers
 * pass title, toast and fragment-adding calls on to the hosting activity.
 */
package com.jalrotra.vello.ui;

import android.app.Fragment;

import com.jalrotra.vello.util.L;

/**
 * Custom base fragment contains convenience methods
 */
public abstract class BaseFragment extends Fragment {

	public BaseFragment() {
		L.d("Creating this: " + this);
	}

	public void setTitle(String title) {
		getActivity().getActionBar().setTitle(title);
	}

	public void toast(String msg) {
		L.toast(getActivity(), msg);
	}

	/**
	 * The cast throws ClassCastException when the hosting activity is not a BaseActivity, and
	 * addFragment relies on this cast.
	 */
	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	public void addFragment(BaseFragment fragment, String key) {
		getBaseActivity().addFragment(fragment, key);
	}
	
}
