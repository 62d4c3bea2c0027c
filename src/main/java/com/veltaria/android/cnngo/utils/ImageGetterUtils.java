package com.veltaria.android.cnngo.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.service.CnngoService;

/**
 * Loads the images of an article body for Html.fromHtml. It downloads, so it must run in the
 * background.
 */
public class ImageGetterUtils implements Html.ImageGetter {

	/**
	 * The image at source, shrunk to the screen width when it is wider, or null when it cannot be
	 * loaded.
	 */
	public Drawable getDrawable(String source) {
		try {
			byte[] data = CnngoService.getInstance().downloadImage(source);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return null;
			}
			Resources res = CnngoApplication.getInstance().getResources();
			BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int screenWidth = res.getDisplayMetrics().widthPixels;
			if (width > screenWidth) {
				height = height * screenWidth / width;
				width = screenWidth;
			}
			drawable.setBounds(0, 0, width, height);
			return drawable;
		} catch (RuntimeException e) {
			Log.e("CNNGo", "image not loaded: " + source, e);
			return null;
		} catch (OutOfMemoryError e) {
			Log.e("CNNGo", "image too large: " + source, e);
			return null;
		}
	}
}
