/*
 * Each of the three constructors ends in init, so every way of building the view, in code or from
 * layout XML, gets the same asset typeface applied after the superclass constructor runs.
 */
package com.jalrotra.vello.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font, fonts/vello.ttf from the assets, loaded once for all instances.
 */
public class CustomFontTextView extends TextView {

	/**
	 * Null until the first view runs init; from then on every instance reuses this one Typeface
	 * object.
	 */
	private static Typeface font = null;

	public CustomFontTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Only the first caller's Context supplies the AssetManager; later contexts are never
		// consulted.
		if (font == null)
			font = Typeface.createFromAsset(context.getAssets(), "fonts/vello.ttf");
		setTypeface(font);
	}
}
