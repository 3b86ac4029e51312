package com.jalrotra.vello.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout (inflated from layouts) that takes every touch for itself, so its children never
 * get one and the whole layout acts as one button.
 */
public class TouchableParentLinearLayout extends LinearLayout {

	public TouchableParentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
}
