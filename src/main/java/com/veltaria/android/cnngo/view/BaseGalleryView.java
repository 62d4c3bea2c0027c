package com.veltaria.android.cnngo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that turns exactly one page per fling, as the arrow keys do.
 */
public class BaseGalleryView extends Gallery {

	public BaseGalleryView(Context context) {
		super(context);
	}

	public BaseGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right (positive velocity) shows the previous page.
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
