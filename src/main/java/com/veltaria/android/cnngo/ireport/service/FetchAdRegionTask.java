package com.veltaria.android.cnngo.ireport.service;

import android.content.Context;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.lanvenix.http.BaseHttpRequest;
import com.lanvenix.http.Data;
import com.lanvenix.http.HttpGetTask;
import com.lanvenix.http.IdentityConverter;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Fetches an &lt;img&gt; with the side-effect of getting cookies returned
 * that have the ad region geo information in them. This geo
 * information is stored in the statically available UserProfile.
 */
public class FetchAdRegionTask extends HttpGetTask<Void, Data> {

    private static final String LOG_TAG = "AdRegion";
    
	private static String AD_GEO_COOKIE_URL = "http://geo.example/1.1/1.gif";
	private static String AD_COOKIE_NAME = "adDEmas";

    private OnAdRegionChangedListener listener;
    
    public static interface OnAdRegionChangedListener {
        public void onAdRegionChanged();
    }

	public FetchAdRegionTask(Context context, OnAdRegionChangedListener listener) {
		super(context, AD_GEO_COOKIE_URL, new IdentityConverter());
		this.listener = listener;
	}

    /**
     * Configure the HttpGetTask to not attempt to fetch the resource from
     * the file systems cache, and to use a fresh cookie store.
     */
	@Override
	protected void configureHttpRequest(BaseHttpRequest<Data> request) {
		super.configureHttpRequest(request);
        // With no cache and an empty cookie store, the region can come only from cookies set by
        // this very response.
        request.setUsingCache(false);
        request.setCookieStore(new BasicCookieStore());
	}

	@Override
	protected void onPostExecute(Data data) {
        super.onPostExecute(data);
        
	    Log.d(LOG_TAG, "FetchAdRegionTask.onPostExecute()");
	    // The store is read even when data is null, but only a non-null result is searched.
	    CookieStore cookies = getHttpRequest().getCookieStore();
		if (data != null) {
            searchCookiesToSetAdRegion(cookies);
        } else {
	        Log.w(LOG_TAG,  "Ad Region could not be fetched using URL = " + getUrl() + ". Defaulting Ad Region to domestic.");
	    }
	    
        // always notify listener; if we didn't get a data that is ok, the region will default
        if (listener != null) {
           listener.onAdRegionChanged();
        }
	}
    
	/**
	 * Looks at the collection of cookies and sets the ad region if it is available.
	 * @param cookies
	 */
    private void searchCookiesToSetAdRegion(CookieStore cookies) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "FetchAdRegionTask  cookies.getCookies().size() = " + cookies.getCookies().size());
        }
        for (Cookie cookie : cookies.getCookies()) {
	        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
	        	Log.d(LOG_TAG, "FetchAdRegionTask - cookie.getName() = " + cookie.getName());
	        	Log.d(LOG_TAG, "FetchAdRegionTask - cookie.getValue() = " + cookie.getValue());
	        }
	        // '&'-separated values
	        if (cookie.getName().equals(AD_COOKIE_NAME)) {
                String[] adDEmaskVars = cookie.getValue().split("&");
                if (adDEmaskVars.length > 4) {
                    final String seg5 = adDEmaskVars[4];
                    Region adRegion;
                    // Only an exact "usa" in the fifth part gives DOMESTIC. Any other value, empty
                    // included, gives INTERNATIONAL; e.g. "a&b&c&d&usa" gives DOMESTIC.
                    if ("usa".equals(seg5)) {
                        adRegion = Region.DOMESTIC;
                    } else {
                        adRegion = Region.INTERNATIONAL;
                    }
                    // (this is a singleton, messy but true)
        			UserProfile.sharedInstance().setAdRegion(adRegion);
                    Log.i(LOG_TAG, "FetchAdRegionTask - Ad Region Set to " + adRegion);

        	        // Returning here skips the warning below.
        	        return;
                }
	        }
	    }
	
	    // If we didn't get the region, it stays at its default
        Log.w(LOG_TAG,  "Fetched Cookies did not contain value to set Ad Region using URL = " + getUrl() + ". Defaulting Ad Region to domestic.");
	}

}
