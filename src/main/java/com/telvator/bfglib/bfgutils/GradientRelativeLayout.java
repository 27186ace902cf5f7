/*
 * Builds a RelativeLayout with a top-to-bottom two-colour gradient background, by default from two
 * named colour resources.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background is a top-to-bottom gradient between two colours.
 */
public class GradientRelativeLayout extends RelativeLayout {

	public GradientRelativeLayout(Context context, int topColor, int bottomColor) {
		super(context);
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor }));
	}

	public GradientRelativeLayout(Context context) {
		// The default colours are looked up by resource name through the manager's base context.
		this(context, bfgUtils.getColorFromRes("bfgblue"), bfgUtils.getColorFromRes("bfgbluegdn"));
	}
}
