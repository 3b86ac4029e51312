package com.jalrotra.vello.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout (inflated from layouts) whose height always equals its width.
 */
public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width's spec is used for both sides.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
