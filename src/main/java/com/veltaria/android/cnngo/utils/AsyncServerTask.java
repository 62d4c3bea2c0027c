package com.veltaria.android.cnngo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.veltaria.android.cnngo.Constants;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.exceptiion.BusinessException;

/**
 * Runs a server request off the UI thread, then hands its result to doSuccess on the UI thread,
 * or the exception it threw to doFailed.
 */
public abstract class AsyncServerTask extends AsyncTask<Object, Void, Object> {

	protected Activity activity;

	private boolean failed;

	public AsyncServerTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			return doSeverRequest(params);
		} catch (Exception e) {
			// BusinessException, and the unchecked NetworkException and HttpException of
			// CnngoService, or any other fault of the request.
			failed = true;
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (failed) {
			doFailed(result);
		} else {
			doSuccess(result);
		}
	}

	/**
	 * Runs in the background.
	 */
	protected abstract Object doSeverRequest(Object... params) throws BusinessException;

	/**
	 * Runs on the UI thread with what doSeverRequest returned.
	 */
	protected abstract void doSuccess(Object result);

	/**
	 * Runs on the UI thread with the exception doSeverRequest threw. It shows the network error
	 * dialog, one at a time for the whole app.
	 */
	protected void doFailed(Object result) {
		if (activity.isFinishing() || Constants.isShowingExceptionDialog) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.async_service_task_network_title);
		builder.setMessage(R.string.async_service_task_network_content);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Constants.isShowingExceptionDialog = false;
			}
		});
		Constants.isShowingExceptionDialog = true;
		dialog.show();
	}
}
