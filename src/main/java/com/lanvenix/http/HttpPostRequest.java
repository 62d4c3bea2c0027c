/*
 * Base for POST requests: the caching flag is turned off in the constructor, and the request is
 * built by asking the subclass for form parameters and URL-encoding them into the body.
 */
package com.lanvenix.http;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpPostRequest<Result> extends
		BaseHttpRequest<Result> {

	public HttpPostRequest(Context context) {				
		this(context, null, null);
	}

	public HttpPostRequest(Context context, String urlString,
			IDataConverter<Result> converter) {
		super(context, urlString, converter);
		setUsingCache(false);
	}

	@Override
	protected HttpUriRequest buildHttpUriRequest(String urlString)
			throws Exception {
		HttpPost post = new HttpPost(urlString);
		List<NameValuePair> postParams = buildPostParameters();

		// A null or empty parameter list leaves the POST with no entity, so no form body is sent.
		if (postParams != null && postParams.size() > 0) {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams);
			post.setEntity(entity);
		}
		return post;
	}

	protected abstract List<NameValuePair> buildPostParameters();
}
