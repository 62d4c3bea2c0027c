package com.lanvenix.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image (through the cache, so pinned images still show offline) into an ImageView. The
 * waiting drawable shows while it loads, the error drawable if it fails; 0 means none. The view is
 * held weakly and left alone if it is gone by then.
 */
public class HttpBitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
	private String url;
	private Context context;
	private WeakReference<ImageView> viewReference;
	private int waitingDrawableId;
	private int errorDrawableId;

	public HttpBitmapLoadTask(String url, ImageView view) {
		this(url, view, 0, 0);
	}

	public HttpBitmapLoadTask(String url, ImageView view, int waitingDrawableId, int errorDrawableId) {
		this.url = url;
		this.context = view.getContext().getApplicationContext();
		this.viewReference = new WeakReference<ImageView>(view);
		this.waitingDrawableId = waitingDrawableId;
		this.errorDrawableId = errorDrawableId;
	}

	@Override
	protected void onPreExecute() {
		ImageView view = getView();
		if (view != null && waitingDrawableId != 0) {
			view.setImageResource(waitingDrawableId);
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return new HttpGetRequest<Bitmap>(context, url, BitmapConverter.instance).execute();
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView view = getView();
		if (view != null) {
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else if (errorDrawableId != 0) {
				view.setImageResource(errorDrawableId);
			}
		}
	}

	public ImageView getView() {
		return viewReference.get();
	}
}
