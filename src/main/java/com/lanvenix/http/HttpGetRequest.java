/*
 * Makes BaseHttpRequest send a GET by wrapping the given URI in an HttpGet; all other behaviour is
 * inherited.
 */
package com.lanvenix.http;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sends an HTTP GET request through the network.
 */
public class HttpGetRequest<Result> extends BaseHttpRequest<Result> {
    public HttpGetRequest(Context context) {
        super(context);
    }

    public HttpGetRequest(Context context, String url, IDataConverter<Result> converter) {
        super(context, url, converter);
    }

    @Override
    protected HttpUriRequest buildHttpUriRequest(String uri) {
        return new HttpGet(uri);
    }
}
