package com.lanvenix.http;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a BaseHttpRequest in the background and hands its converted result to onPostExecute (null
 * when the load failed; getError() then says why). Subclasses pick the request type in
 * buildHttpRequest and adjust it in configureHttpRequest.
 */
public abstract class BaseHttpTask<Progress, Result> extends AsyncTask<Void, Progress, Result> {
	private Context context;
	private String url;
	private IDataConverter<Result> converter;
	private BaseHttpRequest<Result> httpRequest = null;

	public BaseHttpTask(Context context, String url, IDataConverter<Result> converter) {
		this.context = context;
		this.url = url;
		this.converter = converter;
	}

	protected abstract BaseHttpRequest<Result> buildHttpRequest(Context context, String url, IDataConverter<Result> converter);

	/**
	 * Called on the worker thread before the request runs. The default leaves it as built.
	 */
	protected void configureHttpRequest(BaseHttpRequest<Result> request) {
	}

	/**
	 * The request built here stays available through getHttpRequest() after the load.
	 */
	@Override
	protected Result doInBackground(Void... params) {
		httpRequest = buildHttpRequest(context, url, converter);
		configureHttpRequest(httpRequest);
		return httpRequest.execute();
	}

	public Context getContext() {
		return context;
	}

	public String getUrl() {
		return url;
	}

	public BaseHttpRequest<Result> getHttpRequest() {
		return httpRequest;
	}

	public Error getError() {
		return httpRequest != null ? httpRequest.getError() : null;
	}
}
