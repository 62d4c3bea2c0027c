package com.lanvenix.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads one URL on the calling thread: from the Cache when it holds a live copy, else from the
 * network, then converts it. Failures return null and leave an Error in getError().
 */
public abstract class BaseHttpRequest<Result> {
	private static final String LOG_TAG = "BaseHttpRequest";

	/**
	 * URLs of this form are only ever answered from the cache.
	 */
	private static final String LOCAL_URL_PREFIX = "local:";

	/**
	 * Requests share this store unless they are given their own, so cookies set by one response go
	 * out with the next request.
	 */
	private static final CookieStore sharedCookieStore = new BasicCookieStore();

	private Context context;
	private String url;
	private IDataConverter<Result> converter;
	private boolean usingCache = true;
	private boolean readingCache = true;
	// 0 is the Cache's default of 24 hours
	private long expirationInterval = 0;
	private CookieStore cookieStore = sharedCookieStore;
	private Error error = null;

	public BaseHttpRequest(Context context) {
		this(context, null, null);
	}

	public BaseHttpRequest(Context context, String url, IDataConverter<Result> converter) {
		this.context = context;
		this.url = url;
		this.converter = converter;
	}

	protected abstract HttpUriRequest buildHttpUriRequest(String url) throws Exception;

	/**
	 * With the cache in use, a live (or, offline, any) cached copy answers the request; a network
	 * result is written to the cache with the expiration interval. Without reading, the cache is
	 * only written.
	 */
	public Result execute() {
		error = null;
		Cache cache = null;
		boolean local = url != null && url.startsWith(LOCAL_URL_PREFIX);
		DefaultHttpClient client = null;
		try {
			if (usingCache || local) {
				cache = new Cache(context);
				if (readingCache || local) {
					Data data = cache.getDataForUrl(url);
					if (data != null) {
						return convert(data);
					} else if (local) {
						error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_OBJECT_NOT_IN_CACHE, "Object not in cache: " + url);
						return null;
					}
				}
			}

			if (!HttpUtil.isConnected(context)) {
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_NO_NETWORK, "No network");
				return null;
			}

			client = new DefaultHttpClient();
			client.setCookieStore(cookieStore);
			HttpResponse response = client.execute(buildHttpUriRequest(url));
			int status = response.getStatusLine().getStatusCode();
			Data data = new Data(url, response, cookieStore);
			if (status != HttpStatus.SC_OK) {
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_INVALID_HTTP_RESPONSE, "Invalid response code: " + status);
				error.addValue("body", data);
				error.addValue("status", Integer.valueOf(status));
				return null;
			}

			if (cache != null) {
				cache.cacheDataForUrl(data, url, expirationInterval);
			}
			return convert(data);
		} catch (ClientProtocolException e) {
			error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_PROTOCOL_EXCEPTION, "Protocol exception", e);
		} catch (IOException e) {
			error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_IO_EXCEPTION, "I/O exception", e);
		} catch (Exception e) {
			error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_UNKNOWN_EXCEPTION, "Exception occurred", e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			if (cache != null) {
				cache.close();
			}
		}
		Log.w(LOG_TAG, "Load failed for " + url + ": " + error, error.getCause());
		return null;
	}

	private Result convert(Data data) {
		try {
			return converter.convert(data);
		} catch (Exception e) {
			error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_EXCEPTION_WHILE_CONVERTING, "Conversion error", e);
			return null;
		}
	}

	public Error getError() {
		return error;
	}

	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}

	public void setReadingCache(boolean readingCache) {
		this.readingCache = readingCache;
	}

	public void setExpirationInterval(long expirationInterval) {
		this.expirationInterval = expirationInterval;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
}
