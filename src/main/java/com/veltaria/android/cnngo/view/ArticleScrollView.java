package com.veltaria.android.cnngo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical scroller of a story page. It also shows every touch to the screen's gesture
 * detector, so a sideways fling over the text still turns the page.
 */
public class ArticleScrollView extends ScrollView {

	private GestureDetector gestureDetector;

	public ArticleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
