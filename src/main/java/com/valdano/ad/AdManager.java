/*
 * Places ads into news lists, loads banner and slate ad images, sends ad clicks to the right
 * screen, and sets up house ads and the ad region. Every ad it creates shares one URL builder. Ads
 * made for lists are kept in insertedCachedAds and reused in order on later insertions, and one
 * banner ad is kept in fetchedCachedAd; forceAdRefresh calls clear() on all of them but keeps the
 * instances. Clicks go through activateBannerAd, which picks the dialer, inline HTML, an expanded
 * static page or a landing page. initAdSubSystem uses a stored region or starts FetchAdRegionTask,
 * which reads the region from a response cookie and stores it for later runs.
 */
package com.valdano.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valdano.ad.activity.ExpandedStaticAdActivity;
import com.valdano.ad.activity.FullPageAdActivity;
import com.valdano.ad.url.AdTagGroup;
import com.valdano.ad.url.AdUrlBuilder;
import com.valdano.ad.url.IAdTagKey;
import com.valdano.ad.url.IAdUrlBuilder;
import com.valdano.android.model.IListNewsItem;
import com.valdano.android.model.Region;
import com.lanvenix.http.BaseHttpRequest;
import com.lanvenix.http.Data;
import com.lanvenix.http.HttpGetTask;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.IDataConverter;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * This is the manager class responsible for retrieving ads and
 * handling clicks on them.
 */
public class AdManager {
	
	private static String LOG_TAG = "AdManager";

    /**
     * Base address given to the shared AdUrlBuilder, so every ad this manager creates builds its
     * request from it.
     */
    private static final String BASE_CNN_AD_URL = "http://ads.newsapp.example/html.ng";

    /**
     * Intent extra key for the expanded image URL; its value matches IAd.EXPANDED_STATIC_TAG.
     */
    public static final String EXPANDED_STATIC_TAG="expandedStaticAdUrl";

    /**
     * Ads created for list insertion, reused across calls in creation order. Because it is a
     * copy-on-write list, an iterator is a snapshot, so ads added while iterating do not show up
     * in that iterator and cause no concurrent-modification error.
     */
    private List<Ad> insertedCachedAds = new CopyOnWriteArrayList<Ad>();

    /**
     * The single banner ad reused by fetchAdImage once created; it stays null only until the first
     * online fetch.
     */
    private Ad fetchedCachedAd;

    private IAdUrlBuilder adUrlBuilder;

    private static final String CLICK_URL_TAG="clickAdUrl";
    public static final String USE_EXTERNAL_BROWSER_TAG="useExternalBrowser";

    /**
     * Static, so the region is set up at most once per process, even if several managers exist or
     * the first attempt fails.
     */
    private static boolean attemptedToSetAdRegion = false;

	public AdManager(){
		Log.d(LOG_TAG, "new AdManager()");
        this.adUrlBuilder = new AdUrlBuilder(BASE_CNN_AD_URL);
	}

    /**
     * Adds Ad items into the news list, reusing already inserted ads where possible.
     * @param newsList is the list of news items to place the ads into.
     * @param preferredStartPosition is the index of the first ad; if the list is not
     * longer than this, a single ad is appended at the end.
     * @param interval is the number of news items between two ads.
     */
    public void insertAdsIntoNewsFeed(IAdTagKey adTagKey, List<IListNewsItem> newsList, int preferredStartPosition, int interval){
        // One snapshot iterator for the whole call, so each reused ad is placed at most once per
        // list, and new ads are created only after every cached ad has been used.
        Iterator<Ad> adIterator = insertedCachedAds.iterator();

        Ad ad = getAdForInsertion(adTagKey, adIterator);

        int adInsertionPosition = preferredStartPosition;

        // Increment the interval by 1 because the interval is the number between two list items that are not ads,
        // i.e. interval = 1 space between two ads
        //       interval = 2 spaces between two ads, and so on...
        int adPositionIncrement = interval + 1;  // Plus one because this one unit is the index pointing to the ad itself

        // Example with the defaults (start 2, interval 5, increment 6) and a 10-item list: the ad
        // goes at index 2 (size 11), the loop adds one at index 8 (size 12), then stops at 14;
        // indices 3 to 7 hold five news items. An empty or short list gets a single ad at its end.
        if (newsList.size()  > adInsertionPosition) {
            newsList.add(adInsertionPosition, ad);

            // The bound re-reads size on each pass, so it counts the ads already inserted, and the
            // spacing stays relative to the shifted indices.
            for (int i=adInsertionPosition + adPositionIncrement; i < newsList.size(); i=i+adPositionIncrement) {
                ad = getAdForInsertion(adTagKey, adIterator);
                newsList.add(i, ad);
            }
        } else {
            newsList.add(ad);
        }
    }

    public void insertAdsIntoNewsFeed(IAdTagKey adTagKey, List<IListNewsItem> newsList) {
        this.insertAdsIntoNewsFeed(adTagKey, newsList, IAd.LIST_ITEM_PREFERRED_FIRST_POSITION, 5);
    }

    /**
     * Returns the next cached ad if the snapshot has one; otherwise creates a new ad and appends
     * it to the cache so later insertions can reuse it.
     */
    private Ad getAdForInsertion(IAdTagKey adTagKey, Iterator<Ad> adIterator) {
        Ad ad;

        if (adIterator.hasNext()) {
            Log.i(LOG_TAG,"getAdForInsertion() -- using inserted Ad.");
            ad = adIterator.next();
        } else {
            Log.i(LOG_TAG,"getAdForInsertion() -- creating Ad for Insertion.");
            ad = createAd(adTagKey);
            insertedCachedAds.add(ad);
        }

        return ad;
    }

    private void clearAdNewsItemCache() {
        for (Ad ad : insertedCachedAds) {
            ad.clear();
        }
    }

    private void clearSingleFetchedAdCache() {
         if (this.fetchedCachedAd != null) {
             this.fetchedCachedAd.clear();
         }
    }

    /**
     * Calls clear() on every list ad and on the banner ad but keeps them, so later insertions and
     * fetches go on using the same instances.
     */
    public void forceAdRefresh() {
        clearAdNewsItemCache();
        clearSingleFetchedAdCache();
    }

    private Ad createAd(IAdTagKey adTagKey) {
         return new Ad(adUrlBuilder, adTagKey);
    }

    /**
     * Once a banner ad is cached it is reused without checking connectivity. With no cached ad and
     * no connection, a house ad image is shown and no click listener is set.
     */
    public void fetchAdImage(IAdTagKey adTagKey, final String imageType, ImageView adImageView, final Activity enclosingActivity){

        Ad ad;

        if (this.fetchedCachedAd != null) {
            ad = this.fetchedCachedAd;
        } else {
            if (!HttpUtil.isConnected(enclosingActivity)) {
                HouseAdManager.fetchHouseAdImage(adImageView, imageType);
                return;
            }

            ad = createAd(adTagKey);
            this.fetchedCachedAd = ad;
        }

        ad.fetchAdImage(adImageView, imageType);

        // The listener needs a final reference, because ad is assigned in both branches above.
        final Ad clickableAd = ad;

        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	activateBannerAd(enclosingActivity, clickableAd, imageType);
            }
        });
    }

    /**
     * Unlike fetchAdImage, a new SlateAd is made on every call, nothing is cached and no click
     * listener is set; offline, the slate-sized default drawable is shown instead.
     */
    public void fetchSlateAdImage(IAdTagKey adTagKey, ImageView slateAdImageView, String imageType, final Activity enclosingActivity){

        if (!HttpUtil.isConnected(enclosingActivity)) {
            Resources adRes = enclosingActivity.getResources();
            Drawable houseAdDrawable = adRes.getDrawable(HouseAdManager.DEFAULT_SLATE_HOUSE_AD_RESOURCE_ID);
            slateAdImageView.setImageDrawable(houseAdDrawable);
            return;
        }

        IAd ad = new SlateAd(adUrlBuilder, adTagKey);

        ad.fetchAdImage(slateAdImageView, imageType);
    }

    /**
     * The checks run in priority order: a "tel:" click URL opens the dialer; otherwise non-blank
     * rich media is shown as HTML; otherwise an expanded static URL opens its page; otherwise the
     * click URL opens in the landing page screen. Rich media made only of whitespace counts as
     * absent.
     */
    public static void activateBannerAd(Activity activity, Ad ad, String imageType){

    	String url = ad.getClickUrl(imageType);

    	if(url!=null && url.startsWith("tel:")){
    		displayTelephoneDialer(activity, ad, imageType);
    	}else if(ad.getRichMedia()!=null && ad.getRichMedia().trim().length()!=0){
    		displayInlineHtml(activity, ad);
    	}else if(ad.getExpandedStaticUrl(imageType)!=null){
    		displayExpandedStaticAdPage(activity, ad, imageType);
    	}else{
    		displayAdLandingPage(activity, ad, imageType);
    	}
    }

	private static void displayTelephoneDialer(Activity activity, Ad ad, String imageType) {
		Intent intent = new Intent();
		String url = ad.getClickUrl(imageType);
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
	}
    
    /**
     * The rich media is wrapped in html and body tags and passed as an extra to
     * FullPageAdActivity. The 2024 capacity only presizes the builder, which still grows for
     * longer content.
     */
    private static void displayInlineHtml(Activity activity, Ad ad){
    	StringBuilder sb = new StringBuilder(2024);
    	sb.append("<html>").append("<body>");
    	sb.append(ad.getRichMedia());
		sb.append("</body>").append("</html>");
		String html = sb.toString();
		
        Intent intent = new Intent();
        intent.putExtra(FullPageAdActivity.INLINE_HTML, html);
        
        intent.setClass(activity.getApplicationContext(), FullPageAdActivity.class);
        
        activity.startActivity(intent);
    }
    
    /**
     * Passes the expanded image URL, click URL and browser choice as extras.
     * sendExpandedStaticImpressionCounts is called only after the activity has been started.
     */
    private static void displayExpandedStaticAdPage(Activity activity, Ad ad, String imageType){
	        
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), ExpandedStaticAdActivity.class);
        
        String expandedUrl = ad.getExpandedStaticUrl(imageType);
        intent.putExtra(EXPANDED_STATIC_TAG, expandedUrl);

        String clickUrl = ad.getClickUrl(imageType);
        intent.putExtra(CLICK_URL_TAG, clickUrl);

        boolean useExternalBrowser = ad.isUseExternalBrowser(imageType);
        intent.putExtra(USE_EXTERNAL_BROWSER_TAG, useExternalBrowser);

        activity.startActivity(intent);
        
        ad.sendExpandedStaticImpressionCounts(activity, imageType);
    }

    private static void displayAdLandingPage(Activity activity, Ad ad, String imageType) {
    	String url = ad.getClickUrl(imageType);
        boolean useExternalBrowser = ad.isUseExternalBrowser(imageType);
        displayLandingPageAd(activity, url, useExternalBrowser);
    }

    /**
     * This handles the case when neither a "tel:" link, rich media nor an
     * expanded static ad is found.
     *
     * @param adUrl is a click Url that should be used to forward a browser to
     * the appropriate landing page.
     */
    public static void displayLandingPageAd(Activity activity, String adUrl, boolean useExternalBrowser) {

        Intent intent = new Intent();
        intent.putExtra(FullPageAdActivity.URL_TAG, adUrl);
        intent.putExtra(USE_EXTERNAL_BROWSER_TAG, useExternalBrowser);
        intent.setClass(activity.getApplicationContext(), FullPageAdActivity.class);
        activity.startActivity(intent);
    }

    /**
     * House ads are refreshed only when online, but region setup runs in every case, because it
     * can use a stored value without the network.
     */
    public static void initAdSubSystem(Context context) {
        if (HttpUtil.isConnected(context)) {
            HouseAdManager.refreshHouseAds(context);
        }

        initAdRegion(context);
    }

    /**
     * A stored region is used directly; the stored string is the one written by persistAdRegion.
     * Otherwise the region is fetched in the background. The flag is set in both cases, so even a
     * failed fetch is not retried in this process.
     */
    private static void initAdRegion(Context context) {
        if (!attemptedToSetAdRegion) {
            SharedPreferences cnnPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String adRegionString = cnnPreferences.getString("adRegionKey", null);

            if (adRegionString != null) {
                Log.d("AdRegion", "Setting Ad Region from Preferences to the valueOf() = "
                        + adRegionString);
                Region region = Region.valueOf(adRegionString);

                AdTagGroup.setCurrentRegionAdTags(region);
            } else {
                Log.d("AdRegion", "FetchAdRegionTask(context, adGeoCookieUrl).execute()");
                new FetchAdRegionTask(context).execute();
            }

            attemptedToSetAdRegion = true;
        }
    }

    static class FetchAdRegionTask extends HttpGetTask<Void, Data> {

        /**
         * The request is made only for the cookies the response sets; the body is not used.
         */
        private static String AD_GEO_COOKIE_URL = "http://gdyn.newsapp.example/1.1/1.gif";
        private static String AD_COOKIE_NAME = "adDEmas";

        public FetchAdRegionTask(Context context) {
            super(context, AD_GEO_COOKIE_URL, new NoChangesDataConverter());
        }

        @Override
        protected void configureHttpRequest(BaseHttpRequest<Data> request) {
            super.configureHttpRequest(request);
            request.setCookieStore(new BasicCookieStore());
            request.setUsingCache(false);
        }

        @Override
        protected void onPostExecute(Data data) {
            // A null data means the request failed, so the cookies are not read; the region then
            // stays whatever AdTagGroup already held.
            super.onPostExecute(data);

            Log.d("AdRegion", "FetchAdRegionTask.onPostExecute()");


            CookieStore cookies = getHttpRequest().getCookieStore();
            if (data != null) {
                searchCookiesToSetAdRegion(cookies);
            } else {
                Log.w("AdRegion", "Ad Region could not be fetched using URL = "
                        + getUrl() + ". Defaulting Ad Region to domestic.");
            }
        }

        private void searchCookiesToSetAdRegion(CookieStore cookies) {
            Region adRegion;
            Log.d("AdRegion", "FetchAdRegionTask  cookies.getCookies().size() = "
                    + cookies.getCookies().size());
            for (Cookie cookie : cookies.getCookies())
            {
                Log.d("AdRegion", "FetchAdRegionTask - cookie.getName() = "
                        + cookie.getName());

                Log.d("AdRegion", "FetchAdRegionTask - cookie.getValue() = "
                        + cookie.getValue());

                // Example: a value of "a&b&c&d&usa" splits into five fields, and field 4 "usa"
                // gives DOMESTIC; any other fifth field gives INTERNATIONAL. A matching cookie
                // with fewer than five fields is skipped and the search goes on.
                if (cookie.getName().equals(AD_COOKIE_NAME)) {
                    String cookieValue = cookie.getValue();
                    String[] cookieParams = cookieValue.split("&");

                    // The country is the fifth '&'-separated value of the cookie
                    if (cookieParams.length > 4) {
                        String country = cookieParams[4];

                        if ("usa".equals(country)) {
                            adRegion = Region.DOMESTIC;
                        } else {
                            adRegion = Region.INTERNATIONAL;
                        }

                        AdTagGroup.setCurrentRegionAdTags(adRegion);
                        persistAdRegion(adRegion);
                        Log.i("AdRegion", "FetchAdRegionTask - Ad Region Set to " + adRegion);
                        // The search stops at the first usable cookie, so the warning below is
                        // logged only when none was found.
                        return;
                    }
                }
            }

            Log.w("AdRegion", "Fetched Cookies did not contain value to set Ad Region using URL = "
                    + getUrl() + ". Defaulting Ad Region to domestic.");
        }

        /**
         * Writes under the same "adRegionKey" that initAdRegion reads, so later process starts
         * skip the fetch. commit() writes synchronously.
         */
        private void persistAdRegion(Region adRegion) {
            SharedPreferences cnnPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            SharedPreferences.Editor prefEd = cnnPreferences.edit();
            prefEd.putString("adRegionKey", adRegion.toString());
            prefEd.commit();
        }

        /**
         * Passes the response through unchanged; onPostExecute uses it only to test for null.
         */
        private static class NoChangesDataConverter implements IDataConverter<Data> {
            @Override
            public Data convert(Data rawData) throws Exception {
                return rawData;
            }
        }
    }
}
