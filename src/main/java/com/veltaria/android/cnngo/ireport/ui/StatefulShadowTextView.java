/*
 * Text view that draws a soft dark shadow depending on whether it is selected or pressed,
 * re-evaluated on each drawable state change; by default the shadow shows only when the view is
 * neither selected nor pressed.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StatefulShadowTextView extends TextView {
	private boolean mShowShadowWhenSelected = false; //default
	private boolean mShowShadowWhenDeselected = true; //default
	private static final float SHADOW_RADIUS = 2.0f;
	private static final int SHADOW_COLOR = 0xbf000000;

	public StatefulShadowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowShadowWhenSelected(boolean showShadow) {
		mShowShadowWhenSelected = showShadow;
	}

	public void setShowShadowWhenDeselected(boolean showShadow) {
		mShowShadowWhenDeselected = showShadow;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		boolean showShadow = false;
		if (isSelected() || isPressed()) {
			showShadow = mShowShadowWhenSelected;
		} else {
			showShadow = mShowShadowWhenDeselected;
		}
		if (showShadow != false) {
			setShadowLayer(SHADOW_RADIUS, 0, 0, SHADOW_COLOR);
		} else {
			// A radius of 0 turns the shadow layer off.
			setShadowLayer(0, 0, 0, 0);
		}
	}

}
