package com.lanvenix.http;

import android.content.Context;

/**
 * Use this to make async HTTP (and HTTPS) requests for data.
 */
public class HttpGetTask<Progress, Result> extends BaseHttpTask<Progress, Result> {
    public HttpGetTask(Context context, String url, IDataConverter<Result> converter) {
        super(context, url, converter);
    }

    /**
     * Binds the task to GET by building an HttpGetRequest with the same context, URL and
     * converter.
     */
    @Override
    protected BaseHttpRequest<Result> buildHttpRequest(Context context, String url, IDataConverter<Result> converter) {
        return new HttpGetRequest<Result>(context, url, converter);
    }
}
