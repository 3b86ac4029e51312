/*
 * Lets a RelativeLayout be placed by fractions of its own last measured size: onSizeChanged
 * records the width and height, and each fraction setter turns a fraction into an x or y position.
 */
package com.jalrotra.vello.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class FractionSupportRelativeLayout extends RelativeLayout {
	LayoutInflater mInflater;
	private float xFraction;
	private float yFraction;
	private int screenWidth;
	private int screenHeight;
	
	public FractionSupportRelativeLayout(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}
	public FractionSupportRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
	}
	public FractionSupportRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		screenWidth = w;
		screenHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public float getXFraction() {
	    return xFraction;
	}

	public void setXFraction(float xFraction) {
	    this.xFraction = xFraction;

	    // x is the fraction times the width, so 0.5 of 800 gives 400. Before the first size change
	    // the width is 0 and the view is put at 0.
	    this.setX((screenWidth > 0) ? (xFraction * screenWidth) : 0f);
	}

	public float getYFraction() {
	    return yFraction;
	}

	public void setYFraction(float yFraction) {
		// -2 marks "keep the current place": the fraction is read back from getY, so y 250 in
		// height 1000 gives 0.25, and setY then leaves the view where it was.
		if (yFraction == -2f)
			this.yFraction = getY()/screenHeight;
		else
			this.yFraction = yFraction;

	    this.setY((screenHeight > 0) ? (this.yFraction * screenHeight) : 0f);
	}
}
