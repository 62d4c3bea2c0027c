/*
 * Keeps fallback house ad images, keyed by size name, for when paid ads cannot be loaded. The
 * refresh path runs at most once per 24 hours: FetchHouseAdsTask gets a map of size names to image
 * data, then starts one RefreshHouseAdBitMapTask per size, which downloads the image and, on
 * success, saves its URL under "HOUSE_AD_" plus the size name, records the refresh time and pins
 * the URL in the cache. The display path in fetchHouseAdImage first tries the in-memory map of
 * soft-referenced bitmaps, then loads from the saved URL, and FetchHouseAdBitMapTask puts each
 * loaded bitmap into the map.
 */
package com.valdano.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.valdano.ad.data.AdImageData;
import com.valdano.ad.data.HouseAdsConverter;
import com.valdano.ad.data.ValidatingBitmapConverter;
import com.lanvenix.http.BaseHttpRequest;
import com.lanvenix.http.Cache;
import com.lanvenix.http.HttpBitmapLoadTask;
import com.lanvenix.http.HttpGetTask;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HouseAdManager {

    private static String LOG_TAG = "HouseAdManager";

    public static final int DEFAULT_HOUSE_AD_RESOURCE_ID = R.drawable.cnn_logo_300x50;
    public static final int DEFAULT_SLATE_HOUSE_AD_RESOURCE_ID = R.drawable.cnn_logo_800x480;

    // For preferences - not to be confused with the house ads fetched and refreshed for each ad slot
    public static final String HOUSE_AD_LAST_REFRESH_TIME_KEY = "HOUSE_AD_LAST_REFRESHED";
    /**
     * Prefix for preference keys that hold the image URL for each size, for example "HOUSE_AD_"
     * plus "Small".
     */
    private static final String HOUSE_AD_KEY_PREFIX = "HOUSE_AD_";

    // Refresh throttle = 24 hours * 60 minutes * 60 seconds * 1000 mills
    private static final long REFRESH_TIME_THRESHOLD = 24 * 60 * 60 * 1000;

    /**
     * Soft references let the system reclaim the bitmaps under memory pressure; a cleared entry
     * stays in the map but yields null.
     */
    private static Map<String, SoftReference<Bitmap>> fetchedHouseAds = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Refresh house ads if it's been more than 24 hours.
     */
    public static void refreshHouseAds(Context context) {
        // The 24-hour check happens inside the task's doInBackground, not here, so calling this
        // often is cheap.
        new FetchHouseAdsTask(context).execute();
    }

    private static class FetchHouseAdsTask extends HttpGetTask<Void, Map<String, AdImageData>> {

        // There's no ad tag to be included on the house ad url
        private static final String HOUSE_AD_URL = "http://ads.newsapp.example/html.ng/site=cnn"
                + "&cnn_position=mobile_app_top_off&cnn_pagetype=android_phone&page.allowcompete=yes";

        public FetchHouseAdsTask(Context context) {
            super(context, HOUSE_AD_URL, HouseAdsConverter.SINGLETON);
        }

        @Override
        protected Map<String, AdImageData> doInBackground(Void... arg0) {
            Map<String, AdImageData> retObj = null;

            SharedPreferences cnnPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

            long lastTimeRefreshedMillis = cnnPreferences.getLong(HOUSE_AD_LAST_REFRESH_TIME_KEY, 0);

            long elapsedSinceLastCheckTime = System.currentTimeMillis() - lastTimeRefreshedMillis;

            if ( elapsedSinceLastCheckTime > REFRESH_TIME_THRESHOLD) {
                Log.i(LOG_TAG,"Time to refresh.");
                Log.i(LOG_TAG,new Date(lastTimeRefreshedMillis).toString());

                // The refresh time is not written here but by RefreshHouseAdBitMapTask after an
                // image downloads, so if every image fails, the next call tries again.
                retObj = super.doInBackground(arg0);
            }else {
                Log.d(LOG_TAG, "NOT Time to refresh.");
            }

            return retObj;
        }

        @Override
        protected void configureHttpRequest(BaseHttpRequest<Map<String, AdImageData>> request) {
            super.configureHttpRequest(request);
            request.setUsingCache(false);
        }

        @Override
        protected void onPostExecute(Map<String, AdImageData> retMap) {
            super.onPostExecute(retMap);

            if (retMap != null) {
                for (Map.Entry<String, AdImageData> entry : retMap.entrySet()) {
                    String sizeName = entry.getKey();
                    AdImageData imageData = entry.getValue();

                    String imageUrl = imageData.getPath();

                    // One download task is started per size entry, and each stores its own URL key
                    // when it finishes.
                    new RefreshHouseAdBitMapTask(this.getContext(),imageUrl,sizeName).execute();
                }
            }
        }
    }

    private static class RefreshHouseAdBitMapTask extends HttpGetTask<Void, Boolean> {

        private String adImageUrl;

        private String adImageUrlPreferenceKey;

        public RefreshHouseAdBitMapTask(Context context, String url, String sizeName) {
            super(context, url, ValidatingBitmapConverter.instance);

            this.adImageUrl = url;

            // Built from the size name so fetchHouseAdImage can find the URL with the same prefix
            // and size name.
            this.adImageUrlPreferenceKey = HOUSE_AD_KEY_PREFIX + sizeName;
        }

        @Override
        protected void configureHttpRequest(BaseHttpRequest<Boolean> request) {
            super.configureHttpRequest(request);
            // Only cache reads are turned off, so each refresh downloads again instead of reusing
            // an older copy.
            request.setReadingCache(false);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean houseAdImageRetrieved = super.doInBackground(arg0);

            // A null or false result leaves the preferences and cache untouched, so the previous
            // URL for this size stays in use.
            if (Boolean.TRUE.equals(houseAdImageRetrieved)) {
                SharedPreferences cnnPreferences = PreferenceManager
                        .getDefaultSharedPreferences(this.getContext());
                SharedPreferences.Editor prefEd = cnnPreferences.edit();
                prefEd.putString(this.adImageUrlPreferenceKey, adImageUrl);
                // Any successful size resets the shared refresh time, which throttles the next
                // refresh for every size.
                prefEd.putLong(HOUSE_AD_LAST_REFRESH_TIME_KEY, System.currentTimeMillis());

                prefEd.commit();

                Cache cache = null;

                // The finally block closes the cache even if pinUrl throws.
                try {
                    cache = new Cache(this.getContext());
                    cache.pinUrl( this.getUrl(), "housead");
                }finally {
                    if (cache != null) {
                        cache.close();
                    }
                }
            }

            return houseAdImageRetrieved;
        }

        @Override
        protected void onPostExecute(Boolean houseAdImageRetrieved) {
            super.onPostExecute(houseAdImageRetrieved);

            if (Boolean.TRUE.equals(houseAdImageRetrieved) ) {
                Log.d(LOG_TAG, "adImageUrlPreferenceKey = "
                        + adImageUrlPreferenceKey + " for URL = " + this.adImageUrl + ".");
            }else {
                Log.i(LOG_TAG, "adImageUrlPreferenceKey = "
                        + adImageUrlPreferenceKey + " for URL = " + this.adImageUrl + " not found.");
            }
        }
    }

    public static void fetchHouseAdImage(ImageView adImageView, String imageSizeName) {
        // A null view makes this do nothing.
        if (adImageView != null) {

            // First, check in-memory cache of fetched Bitmaps for house ad
            if (fetchedHouseAds.containsKey(imageSizeName)) {
                SoftReference<Bitmap> cachedHouseImage = fetchedHouseAds.get(imageSizeName);
                // The map can hold a cleared soft reference, so a null bitmap here falls through
                // to the network load instead of returning.
                Bitmap imageFromCache = cachedHouseImage.get();
                if (imageFromCache != null) {
                    adImageView.setImageBitmap(imageFromCache);
                    return;
                }
            }

            // Second, check if url for house ad has been cached in shared preferences
            SharedPreferences cnnPreferences = PreferenceManager.getDefaultSharedPreferences(adImageView
                    .getContext());

            String imageUrlKey = HOUSE_AD_KEY_PREFIX + imageSizeName;

            // If no URL was saved for this size yet, the load task is given an empty string and
            // will likely fall back to the error image.
            String houseAdUrl = cnnPreferences.getString(imageUrlKey, "");

            // Third, re(fetch) house ad image from the url
            new FetchHouseAdBitMapTask(houseAdUrl,
                    adImageView, 0, DEFAULT_HOUSE_AD_RESOURCE_ID, imageSizeName).execute();
        }
    }

    private static class FetchHouseAdBitMapTask extends HttpBitmapLoadTask {

        private String adImageSizeName;

        public FetchHouseAdBitMapTask(String url, ImageView imageView, int defaultId,
                int errorId, String imageSizeName) {
            super(url, imageView, defaultId, errorId);
            this.adImageSizeName = imageSizeName;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only non-null bitmaps are stored, so a failed load leaves any earlier entry for this
            // size in place.
            super.onPostExecute(result);

            if (result != null) {
                fetchedHouseAds.put(this.adImageSizeName, new SoftReference<Bitmap>(result));
            }
        }
    }
}
