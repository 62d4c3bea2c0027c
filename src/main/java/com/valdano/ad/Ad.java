/*
 * Shows a banner ad in an ImageView, using a soft-cached bitmap when one is still in memory and
 * otherwise fetching ad data over HTTP. The fetched data maps size names to image data; one entry
 * is picked by size, falling back to smaller sizes, and its bitmap is loaded asynchronously. On
 * the first successful bitmap load the impression tracker URLs are fired. When the device is
 * offline or a fetch or load fails, a house ad is shown instead. The async task callbacks read and
 * write the same fields as fetchAdImage, so fetchAdImage must set adSizeName before any task
 * finishes.
 */
package com.valdano.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valdano.ad.data.AdData;
import com.valdano.ad.data.AdDataConverter;
import com.valdano.ad.data.AdImageData;
import com.valdano.ad.url.AdTagGroup;
import com.valdano.ad.url.IAdTagKey;
import com.valdano.ad.url.IAdUrlBuilder;
import com.valdano.ad.url.UrlQueryParameters;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.BaseHttpRequest;
import com.lanvenix.http.Data;
import com.lanvenix.http.HttpBitmapLoadTask;
import com.lanvenix.http.HttpGetTask;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.IDataConverter;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Ad implements IAd,  IListNewsItem {
	private static final String LOG_TAG = "Ad";
	/**
	 * Keyed by size name and replaced as a whole on each successful fetch; it starts empty, so
	 * every lookup returns null until the first fetch completes.
	 */
	private Map<String, AdImageData> adImageDataMap = new HashMap<String, AdImageData>();
	private IAdTagKey adTagKey;
	private String richMedia;
	/**
	 * The garbage collector may clear this under memory pressure, which is why fetchAdImage
	 * reloads from the stored image data when get() returns null.
	 */
	private SoftReference<Bitmap> adBannerImage;
	private String adSizeName;
	/**
	 * Keeps impressions from being counted more than once for the same ad until clear() rearms it.
	 */
	private boolean firedImpressionCounterUrl = false;
	private IAdUrlBuilder adUrlBuilder;

	Ad(IAdUrlBuilder adUrlBuilder, IAdTagKey adTagKey) {
		this.adUrlBuilder =  adUrlBuilder;
		this.adTagKey = adTagKey;
	}


	/**
	 * The image data map is kept, but with the bitmap reference gone the next fetchAdImage takes
	 * the fetchNewAd path rather than reloading.
	 */
	public void clear() {
		adBannerImage = null;
		firedImpressionCounterUrl = false;
	}
	
	

	
	/**
	 * There are three outcomes: reuse the live cached bitmap, reload the bitmap from existing
	 * image data, or fetch a whole new ad.
	 */
	@Override
	public void fetchAdImage(ImageView imageView, String adSizeName) {
		Context context = imageView.getContext();
		// Stored in a field because pending task callbacks read it later; a second call with
		// another size changes the size those tasks use.
		this.adSizeName = adSizeName;
		if (adBannerImage != null) {
			Bitmap rawBannerImage = adBannerImage.get();
			if (rawBannerImage != null) {
				Log.i(LOG_TAG, "Using cached BannerImage.");
				imageView.setImageBitmap(rawBannerImage);
			} else {
				Log.w(LOG_TAG, "rawBannerImage is null.");
				AdImageData adImageData = getAdImageData(adSizeName);
				if (adImageData != null) {
					Log.i(LOG_TAG, "Use same AdImageData to reload same AdImage.");
					loadAdImage(adImageData, imageView);
				} else {
					Log.i(LOG_TAG, "No AdImageData exists, fetch new Ad.");
					fetchNewAd(imageView, context);
				}
			}
		} else {
			Log.i(LOG_TAG, "adBannerImage is null, fetch new Ad.");
			fetchNewAd(imageView, context);
		}
	}
	
	private void fetchNewAd(ImageView imageView, Context context) {
		if (!HttpUtil.isConnected(context)) {
			useHouseAd(imageView, adSizeName);
		} else {
			// Blanks the view while the request runs so an earlier ad is not left on screen.
			imageView.setImageResource(android.R.color.transparent);
			UrlQueryParameters urlQueryParameters = getUrlQueryParameters(adTagKey, context);
			String url = adUrlBuilder.createUrl(urlQueryParameters);
			Log.d(LOG_TAG, "url = " + url);
			new HttpFetchAdTask(context, url, imageView).execute();
		}
	}

	private void useHouseAd(ImageView imageView, String adSizeName) {
		HouseAdManager.fetchHouseAdImage(imageView, adSizeName);
	}
	
	protected int getDefaultHouseAdResourceId() {
		return 0;
	}

	/**
	 * Tries an exact match first, then the next smaller size that has data; it returns null only
	 * when neither exists.
	 */
	private AdImageData getAdImageData(String adSizeName) {
		AdImageData adImageData = adImageDataMap.get(adSizeName);
		if (adImageData == null) {
			Log.w(LOG_TAG, "adImageData is null for ad size = " + adSizeName);  
			adImageData = toLargestPossibleAd(adSizeName);
		}
		return adImageData;
	}
	
	private void loadAdImage(AdImageData adImageData, ImageView imageView) {
		// The waiting drawable is 0, and the error drawable comes from
		// getDefaultHouseAdResourceId, which subclasses may override.
		new AdImageBitmapLoaderTask(adImageData.getPath(), imageView, 0, getDefaultHouseAdResourceId()).execute();
	}
	


	protected UrlQueryParameters getUrlQueryParameters(IAdTagKey adTagKey, Context context) {
		return AdTagGroup.buildBannerAdQueryParameters(adTagKey, context);
	}


	String getRichMedia() {
		return richMedia;
	}

	/**
	 * Uses an exact lookup with no size fallback, so it returns false when the given size has no
	 * data.
	 */
	boolean isUseExternalBrowser(String adSizeName) {
		AdImageData adImageData =  adImageDataMap.get(adSizeName);
		return (adImageData == null ? false :  adImageData.isUseExternalBrowserIndicator());
	}

	/**
	 * Looks up the exact size only, unlike getAdImageData, and returns null when that size has no
	 * data.
	 */
	String getClickUrl(String adSizeName) {
		String clickUrl = null;
		AdImageData adImageData = adImageDataMap.get(adSizeName);
		if (adImageData != null) {
			clickUrl = adImageData.getClickUrl();
		} else {
			Log.w(LOG_TAG, "Landing URL IS NULL!!");
		}
		return clickUrl;
	}
	
	String getExpandedStaticUrl(String adSizeName) {
		String expandedStaticAdUrl = null;
		AdImageData adImageData = adImageDataMap.get(adSizeName);
		if (adImageData != null) {
			expandedStaticAdUrl = adImageData.getExpandUrl();
		} else {
			Log.w(LOG_TAG, "AdImage size  IS NULL!!");
		}
		return expandedStaticAdUrl;
	}
	
	// Falls back to the first smaller size after adSizeName that has image data.
	private AdImageData toLargestPossibleAd(String adSizeName) {
			// For example, with descending sizes [A, B, C] and a request for A where only C has
			// data, B is checked and then C, and C's data is returned. A name not in the list, or
			// no smaller entry with data, gives null.
			AdImageData adImageData = null;
			for (int i = 0; i < IMAGE_TYPES_DESCENDING.length; i++) {
				if (IMAGE_TYPES_DESCENDING[i].equals(adSizeName)) {
					for (int j = i + 1; j < IMAGE_TYPES_DESCENDING.length; j++) {
						Log.d(LOG_TAG, "IMAGE_TYPES_DESCENDING[j] = " + IMAGE_TYPES_DESCENDING[j]);
						adImageData = adImageDataMap.get(IMAGE_TYPES_DESCENDING[j]);
						if (adImageData != null) {
							Log.i(LOG_TAG, "adImageData.getSizeName()" + adImageData.getSizeName());
							return adImageData;
						}
					} // inner for loop
				}
			} // outer for loop
			return adImageData;
	}

	class AdImageBitmapLoaderTask extends HttpBitmapLoadTask {

		public AdImageBitmapLoaderTask(String url, ImageView view) {
			super(url, view);
		}

		public AdImageBitmapLoaderTask(String url, ImageView view, int waitingDrawableId, int errorDrawableId) {
			super(url, view, waitingDrawableId, errorDrawableId);
		}

		/**
		 * A loaded bitmap is cached and counted once. A failed load falls back to the house ad,
		 * but only while the view is still reachable.
		 */
		@Override
		protected void onPostExecute(Bitmap image) {
			super.onPostExecute(image);
			if (image != null) {
				adBannerImage = new SoftReference<Bitmap>(image);
				if (!firedImpressionCounterUrl) {
					View view = getView();
					if (view != null) {
						sendImageImpressionCounts(view.getContext(), adSizeName);
						// The flag is set only after sending, so if the view was gone the count is
						// retried on a later successful load.
						firedImpressionCounterUrl = true;
					}
				}
			} else {
				ImageView originalView = getView();
				if(originalView != null){
					useHouseAd(originalView, adSizeName);
				}
			}
		}
	}

	private void sendImageImpressionCounts(Context context, String adSizeName) {
		Log.d(LOG_TAG, "sendImageImpressionCount() adSizeName = " + adSizeName);
		// Uses the same fallback lookup as the image load, so the counted trackers belong to the
		// image that was actually shown.
		AdImageData adImageData = getAdImageData(adSizeName);
		if (adImageData != null) {
			String regularImpressionCountUrl = adImageData.getImpDE_ImpressionTracker();
			sendImageImpressionCount(context, regularImpressionCountUrl, "Regular");
			String thirdPartyImpressionCountUrl = adImageData.getThirdPartyImpressionTracker();
			sendImageImpressionCount(context, thirdPartyImpressionCountUrl, "3rd Party");
		} else {
			Log.w(LOG_TAG, "AdImageData for adSizeName = " + adSizeName + " is null.  Could not send any count impressions.");
		}
	}
	
	/**
	 * Fires the regular and third-party trackers for the expanded static ad. It uses an exact size
	 * lookup and logs a warning when nothing matches.
	 */
	void sendExpandedStaticImpressionCounts(Context context, String adSizeName){
		Log.d(LOG_TAG, "sendStaticExpansionImpressionCounts() adSizeName = " + adSizeName);
		AdImageData adImageData = adImageDataMap.get(adSizeName);
		if (adImageData != null) {
			String staticExpandedImpressionUrl = adImageData.getExpandImpressionUrl();
			sendImageImpressionCount(context, staticExpandedImpressionUrl, "Regular Expanded Static");
			String  staticExpanded3rdPartyImpressionImageUrl = adImageDataMap.get(adSizeName).getExpandThirdPartyImpresssionUrl();
			sendImageImpressionCount(context, staticExpanded3rdPartyImpressionImageUrl, "3rd Party Expanded Static");
		} else {
			Log.w(LOG_TAG, "AdImageData for adSizeName = " + adSizeName + " is null.  Could not send any Static Expanded count impressions.");
		}
	}

	/**
	 * A null or whitespace-only URL is logged and skipped; any other URL gets its own
	 * fire-and-forget GET.
	 */
	private void sendImageImpressionCount(Context context, String impressionCountUrl, String urlType) {
		if (impressionCountUrl == null) {
			Log.w(LOG_TAG, "The " + urlType + " Impression URL is Null.");
		} else if (impressionCountUrl.trim().length() == 0) {
			Log.w(LOG_TAG, "The " + urlType + " Impression URL is empty.");
		} else {
			new HttpFireAdImpressionCountTask(context, impressionCountUrl).execute();
			logImpressionCountFiring(impressionCountUrl, urlType);
		}
	}

	/**
	 * Holds the view weakly so a pending request does not keep a discarded view, and through it
	 * its Context, in memory.
	 */
	class HttpFetchAdTask extends HttpGetTask<Void, AdData> {

		WeakReference<ImageView> imageViewRef;

		public HttpFetchAdTask(Context context, String url, ImageView imageView) {
			super(context, url, AdDataConverter.CONVERTER);
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		private ImageView getImageView() {
			return imageViewRef.get();
		}

		@Override
		protected void configureHttpRequest(BaseHttpRequest<AdData> request) {
			super.configureHttpRequest(request);
			// Caching is disabled so every fetch asks the server for a fresh ad.
			request.setUsingCache(false);
		}

		@Override
		protected void onPostExecute(AdData adData) {
			super.onPostExecute(adData);
			ImageView imageView = getImageView();
			if (imageView != null) {
				// A view tagged with an owning ad is treated as recycled in a list and is only
				// updated by the ad that owns it; untagged views are always updated.
				boolean isImageViewPartOfList = imageView.getTag(R.id.ad_owning_view_in_list_id) != null ? true : false;
				boolean isImageViewAssociatedWithThisAd = Ad.this == imageView.getTag(R.id.ad_owning_view_in_list_id) ? true : false;
				if(isImageViewPartOfList && !isImageViewAssociatedWithThisAd) {
					// only update view if it is not part of list or if this is the ad that owns the view
				} else {
					Log.d(LOG_TAG, "HttpFetchAdTask --> onPostExecute()");
					if (adData != null) {
						// Replaces the previous ad's data entirely, then picks an image with the
						// same size fallback used elsewhere.
						adImageDataMap = adData.getAdImageDataMap();
						richMedia = adData.getRichMedia();
						AdImageData adImageData = getAdImageData(adSizeName);
						if (adImageData != null) {
							loadAdImage(adImageData, imageView);
						} else {
							Log.w(LOG_TAG, "Ad did not load.");
							useHouseAd(imageView, adSizeName);
						}
					} else {
						Log.w(LOG_TAG, "Ad did not load.");
						useHouseAd(imageView, adSizeName);
					}
				}
			}
		}
	}

	/**
	 * Sends a GET to a tracker URL and discards the response body without conversion.
	 */
	class HttpFireAdImpressionCountTask extends HttpGetTask<Void, Data> {

		public HttpFireAdImpressionCountTask(Context context, String url) {
			super(context, url, IDataConverter.NO_CONVERSION);
		}

		@Override
		protected void configureHttpRequest(BaseHttpRequest<Data> request) {
			super.configureHttpRequest(request);
			// With caching off, each impression really reaches the tracker instead of being
			// answered from a stored response.
			request.setUsingCache(false);
		}
	}

	@Override
	public String toString() {
		return "Ad [adRollup=" + adTagKey.getAdRollup() + ", adSection=" + adTagKey.getAdSection() + "\n, adImageDataMap=" + adImageDataMap + "\n, richMedia=" + richMedia + "\n]";
	}
	
	/**
	 * Adds the tag key's rollup and section to the log line so fired counts can be told apart by
	 * placement.
	 */
	private void logImpressionCountFiring(String impressionCountUrl, String urlType) {
		  StringBuilder logMessage = new StringBuilder(100);
		  logMessage.append("Impression count type = ").append(urlType).append(" in 'Rollup'/'Section' ='").append(adTagKey.getAdRollup() ).append("'/'").append(adTagKey.getAdSection()).append("' with Url =  ").append(impressionCountUrl).append('.');
		  Log.i(LOG_TAG, logMessage.toString());
	 }

	
}
