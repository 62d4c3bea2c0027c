/*
 * Lets a task subclass supply POST parameters once: buildHttpRequest creates an inner
 * HttpPostRequest whose buildPostParameters calls back into the enclosing task.
 */
package com.lanvenix.http;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

// This task will internally create an HttpPostRequest and use that for
// the actual work.
public abstract class HttpPostTask<Progress, Result> extends
		BaseHttpTask<Progress, Result> {

	public HttpPostTask(Context context, String urlString,
			IDataConverter<Result> converter) {
		super(context, urlString, converter);
	}

	protected BaseHttpRequest<Result> buildHttpRequest(Context context,
			String urlString, IDataConverter<Result> dataConverter) {
		// The inner request is bound to this task instance, so each task's parameters come from
		// that same task.
		return new TaskHttpPostRequest(context, urlString, dataConverter);
	}

	protected abstract List<NameValuePair> buildPostParameters();

	final class TaskHttpPostRequest extends HttpPostRequest<Result> {

		public TaskHttpPostRequest(Context context, String urlString,
				IDataConverter<Result> dataConverter) {
			super(context, urlString, dataConverter);
		}

		@Override
		protected List<NameValuePair> buildPostParameters() {
			return HttpPostTask.this.buildPostParameters();
		}
	}
}
