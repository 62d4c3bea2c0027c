/*
 * Gallery view that reports the X and Y coordinates of taps and long presses to an optional
 * handler. Its scrolling can be switched off through a public flag.
 */
package com.veltaria.android.cnngo.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.veltaria.android.cnngo.Constants;

public class HomeGalleryView extends BaseGalleryView {

	private Handler handler;
	
	/**
	 * When false, onScroll returns false without calling the parent, so drags do not move the
	 * gallery.
	 */
	public boolean isScrollable = true;
	
	public HomeGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	private void sendXY(MotionEvent e)
	{
		if(handler != null)
		{
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putFloat(Constants.HOME_IMAGE_X, e.getX());
			bundle.putFloat(Constants.HOME_IMAGE_Y, e.getY());
			msg.setData(bundle);
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return isScrollable ? super.onScroll(e1, e2, distanceX, distanceY) : false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps and long presses send the same what=0 message, so the handler cannot tell them
		// apart from the message alone.
		sendXY(e);
		return super.onSingleTapUp(e);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		sendXY(e);
		super.onLongPress(e);
	}
}
