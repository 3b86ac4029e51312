/*
 * Supplies the explore pager's two pages, each a new ExploreGridFragment built on demand. Page 0
 * shows data_left in recency mode and page 1 shows data_right in likes mode. The arrays are fixed
 * when the adapter is constructed.
 */
package com.jalrotra.vello.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.ui.ExploreFragment;
import com.jalrotra.vello.ui.ExploreGridFragment;

public class ExploreGridsAdapter extends FragmentStatePagerAdapter {
	// Grids
 	private Greet[] data_left;
	private Greet[] data_right;
	
	public ExploreGridsAdapter(FragmentManager fm, Greet[] data_left, Greet[] data_right) {
		super(fm);
		this.data_left = data_left;
		this.data_right = data_right;
	}
	
	public ExploreGridsAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// getItem handles indexes 0 and 1 and returns null for any other index.
		return 2; // Number of tabs in view pager
	}

	@Override
	public Fragment getItem(int index) {
        switch (index) {
        case 0:
            // Left grid fragment
        	return ExploreGridFragment.newInstance(data_left, ExploreFragment.RECENCY_STATE);
        case 1:
            // Right grid fragment
        	return ExploreGridFragment.newInstance(data_right, ExploreFragment.LIKES_STATE);
        }

        return null;
	}
}
