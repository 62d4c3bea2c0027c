/*
 * Base for IntentService subclasses that fetch remote data. It gives each subclass a
 * DataUpdateManager bound to the service, helpers that build intent key strings, and
 * getHttpContent. That method runs a blocking GET and returns the open response body stream, or
 * null on a rejected status or any exception. The caller must read the returned stream itself.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A generic intent service base class for fetching data.
 * This service typically fetches and parses data from an HTTP server.
 * 
 */
public abstract class FetchIntentService extends IntentService {
    protected final DataUpdateManager updateManager;
    
	public FetchIntentService(String name) {
        // supports restarting service again on next update
        super(name);
        // If the process dies while handling an intent, the system restarts the service and
        // redelivers that intent.
        setIntentRedelivery(true);
        this.updateManager = new DataUpdateManager(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service only supports being started; any bind attempt throws.
		throw new RuntimeException("Binding not implemented!");
	}

	/**
	 * Example: buildDataKey(Foo.class, "items") with Foo in package a.b gives "a.b.Foo.key.items".
	 */
	public static String buildDataKey(Class clazz, String methodStr) {
        return clazz.getCanonicalName() + ".key." + methodStr;
    }
    
	/**
	 * Example: buildActionKey(anyClass, "refresh") gives
	 * "com.cnn.mobile.android.phone.action.refresh".
	 */
	public static String buildActionKey(Class clazz, String methodStr) {
        return "com.cnn.mobile.android.phone.action." + methodStr;
    }
    
    protected InputStream getHttpContent(String logTag, String url) {
        // Defaults to rejecting any status other than 200.
        return getHttpContent(logTag, url, true);
    }
    
    protected InputStream getHttpContent(String logTag, String url, boolean checkResponseCode) {
        InputStream content = null;
        
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        try {
            HttpResponse response = client.execute(request);
            Log.i(logTag, "Response " + response.getStatusLine() + " (GET " + url + ")");

            // When the check is on, a non-200 response shuts down the client and leaves content
            // null. When it is off, the body of any status is returned.
            if (checkResponseCode && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.e(logTag, "HTTP code was not " + HttpStatus.SC_OK);
                client.getConnectionManager().shutdown();
            } else {
                HttpEntity entity = response.getEntity();
                content = entity.getContent();
            }

        } catch (Exception e) {
            // Any exception, including network failure or a missing entity, is logged with its
            // stack trace and results in null.
            Log.e(logTag, "GET " + url + " failed or error getting content\n"
                    + CnnLog.getStackTraceString(e));
            client.getConnectionManager().shutdown();
        }
        return content;
    }
	
}
