package com.veltaria.android.cnngo.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Like AsyncServerTask without any error display: doSuccess runs on the UI thread only when
 * doSilentRequest returned normally; a failure is only logged.
 */
public abstract class AsyncSilentTask extends AsyncTask<Object, Void, Object> {

	protected Activity activity;

	private boolean failed;

	public AsyncSilentTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			return doSilentRequest(params);
		} catch (Exception e) {
			Log.e("CNNGo", "AsyncSilentTask failed", e);
			failed = true;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (!failed) {
			doSuccess(result);
		}
	}

	/**
	 * Runs in the background.
	 */
	protected abstract Object doSilentRequest(Object... params);

	/**
	 * Runs on the UI thread with what doSilentRequest returned.
	 */
	protected abstract void doSuccess(Object result);
}
