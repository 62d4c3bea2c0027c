/*
 * Holds one news feed's items, loaded either from a remote URL or, when the owner's base URL
 * starts with "local:", from locally cached JSON. Loads are started through startLoading(), and
 * run in FetchNewsItemTask or FetchLocalNewsItemTask. Their onPostExecute handlers store the
 * result in originalItems and notify the owning FeedSpace through receivedDataForFeed(). Remote
 * feeds are polled no more often than refreshTime allows, and get ads added to a copy of their
 * items. Local feeds support append() and delete(), which save the list back to the Cache and pin
 * or unpin story images. stopLoading() and dehydrate() cancel running tasks and release ads and
 * items.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.ireport.service.CnnNewsJSONConverter;
import com.veltaria.android.cnngo.ireport.service.INewsConverter;
import com.veltaria.android.cnngo.ireport.ui.UserSettingsActivity;
import com.valdano.ad.AdManager;
import com.valdano.ad.url.IAdTagKey;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.BaseHttpRequest;
import com.lanvenix.http.Cache;
import com.lanvenix.http.Data;
import com.lanvenix.http.HttpGetTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class representing an actual news feed. 
 * 
 * Instances of this object are bound to a single feedUrl.
 * The method getItems() will return the content of this feedUrl,
 * once it has finished loading
 *
 */
public class CnnNewsFeed implements IAdTagKey {

	/**
	 * Relative path of the feed; getFeedUrl() appends it to the owner's base URL.
	 */
	String id;
	private String title;
	private String rollup;
	private String section;
	private String logTag;

	/**
	 * Chooses between the two modes: local feeds are editable and have no ads, while remote feeds
	 * are polled and get ads.
	 */
	private boolean storedLocally = false;

	private FeedSpace owner;
	/**
	 * Kept through its setter and add/remove methods only; none of the loading code reads or
	 * writes it.
	 */
	private List<IListNewsItem> listNewsItems;
	
	private int localLoadingStatus = 0;
	/**
	 * Time in epoch milliseconds before which startLoading() reuses the current items instead of
	 * fetching; 0 forces the next call to fetch.
	 */
	private long refreshTime = 0;
	/**
	 * Items as loaded, without ads; null until a load succeeds and again after dehydrate().
	 */
	private List<IListNewsItem> originalItems = null;
	/**
	 * Stories appended to a local feed before it finished loading; the local load handlers apply
	 * them and then clear the list.
	 */
	private List<IListNewsItem> toAppend = null;
	/**
	 * Largest number of items kept; 0 or less means no cap.
	 */
	private int limit = 0;
	private AdManager adManager;
	/**
	 * Remote fetch currently running, or null; it is cleared when the task finishes and cancelled
	 * before a new one starts.
	 */
	FetchNewsItemTask fetchNewsItemTask;

	public CnnNewsFeed() {

	}

	/**
	 * Create a news feed belonging to the given owner
	 * @param json
	 * @throws JSONException
	 */
	CnnNewsFeed(JSONObject json, FeedSpace owner) throws JSONException {
		this.owner = owner;
		title = json.getString("title");
		id = json.getString("id");
		rollup = json.getString("rollup");
		section = json.optString("section", "");
		// A feed without its own "limit" uses the owner's limit.
		limit = json.optInt("limit", owner.limit);
		storedLocally = owner.baseUrl.startsWith("local:");
		logTag = "{Feed:" + id + "}";
	}
	
	/**
	 * Get the items in this news feed, including any ads
	 */
	public List<IListNewsItem> getItems() {
		// Remote feeds return a new list with ads on each call, and null until the first load
		// succeeds.
		return storedLocally ? originalItems: insertAds();
	}
	
	/**
	 * Get the items in this news feed 
	 */
	public List<IListNewsItem> getOriginalItems() {
		return originalItems;
	}
	
	public List<IListNewsItem> getListNewsItems() {
		return listNewsItems;
	}

	public void setListNewsItems(List<IListNewsItem> stories) {
		this.listNewsItems = stories;
	}
	
	public void addlistNewsItem(IListNewsItem newsItem) {
		if (listNewsItems == null) {
			listNewsItems = new ArrayList<IListNewsItem>();
		}
		listNewsItems.add(newsItem);

	}
	
	public void removelistNewsItem(IListNewsItem listNewsItem) {
		listNewsItems.remove(listNewsItem);
	}
	
	public String getAdRollup() {
		return rollup;
	}

	public String getAdSection() {
		return section;
	}

	/**
	 * get the uri for this feed (parses the url)
	 */
	public Uri getFeedUri() {
		return Uri.parse(getFeedUrl());
	}

	/**
	 * get a url for the feed, including base api url and relative path of the feed
	 */
	protected String getFeedUrl() {
		// For example, a base of "local:" and an id of "saved" give "local:saved", which also
		// makes the feed stored locally.
		return new StringBuilder().append(owner.baseUrl).append(id).toString();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return title;
	}

	private synchronized AdManager getAdManager() {
		// Local feeds never get an ad manager, so this returns null for them.
		if (adManager == null && !storedLocally) {
			adManager = new AdManager();
		}
		return adManager;
	}

	protected INewsConverter getConverter(){
		// Uses the converter for the owner's item type when one is set, otherwise the default JSON
		// converter.
		return owner.type != null ? owner.type.getConverter() : new CnnNewsJSONConverter();
	}
	
	/**
	 * Starts loading stories from the source
	 */
	synchronized void startLoading() {
		if (storedLocally) {
			// A local feed is read only while the status is 0. It is 1 while the read runs, and
			// both load handlers set it to 2, so it is not read again until dehydrate() resets it.
			if (localLoadingStatus == 0) {
				localLoadingStatus = 1;
				new FetchLocalNewsItemTask(CnngoApplication.getInstance(), getFeedUrl(), getConverter()).execute();
			}
		} else {
			// While still inside the polling window, no request is made; the owner is notified at
			// once with the items already held.
			if (refreshTime > System.currentTimeMillis()) {
				owner.receivedDataForFeed(this);
			} else {
				// Cancelling the previous task keeps at most one remote fetch per feed in this
				// field.
				if (fetchNewsItemTask != null) {
					fetchNewsItemTask.cancel(true);
				}
				 fetchNewsItemTask = new FetchNewsItemTask(CnngoApplication.getInstance(), getFeedUrl(), getConverter());
		         fetchNewsItemTask.execute();
			}
		}
	}

    static long getFeedPollingInterval() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CnngoApplication.getInstance());
    	// The interval is stored as a string of minutes, defaulting to "1"; a non-numeric value
    	// makes this throw NumberFormatException.
    	Integer value = new Integer(prefs.getString(UserSettingsActivity.KEY_REFRESH_INTERVAL, "1"));
    	// For example, "5" gives 5 * 60 * 1000 = 300000 ms.
    	return value.intValue() * 60 * 1000;
    }
	
	private void killAds() {
		if (adManager != null) {
			adManager = null;
		}
	}

	/**
	 * Inserts ads into this newsfeed
	 */
	private List<IListNewsItem> insertAds() {
		List<IListNewsItem> items = null;
		if (originalItems != null && !storedLocally) {
			List<IListNewsItem> base = originalItems;
			
			// Ads go into a copy, so originalItems stays free of ads and repeated calls do not
			// pile them up.
			items = new ArrayList<IListNewsItem>(base);
			getAdManager().insertAdsIntoNewsFeed(this, items);
		}
		return items;
	}

	/**
	 * Called when we are done with the feed.
	 */
	synchronized void stopLoading(boolean dehydrateStories, boolean abort) {
		// remove stories from memory if want to save memory
		if (dehydrateStories && originalItems != null) {
			// Only Story items are dehydrated; abort is passed through to each one.
			for (IListNewsItem item: originalItems) {
				if (item instanceof Story) {
					Story story = (Story)item;
					story.dehydrate(abort);
				}
			}
		}

		if (storedLocally) {
			// Only an unfinished read is reset, so the next startLoading() reads again; a finished
			// load (2) is kept.
			if (localLoadingStatus == 1) {
				localLoadingStatus = 0;
			}
			
		}else{
			if (fetchNewsItemTask != null) {
				fetchNewsItemTask.cancel(true);
			}

			// Dropping the ad manager means the next getItems() call builds a new one.
			killAds();
		}
	}

	/**
	 * Lower memory consumption by 
	 * releasing any resources (eg. parsed lists, images, ads)
	 */
	synchronized void dehydrate() {
		originalItems = null;
		// Clearing the items and refreshTime makes the next startLoading() load from scratch.
		refreshTime = 0;

		if (storedLocally) {
			localLoadingStatus = 0;
		}else{
			if (fetchNewsItemTask != null) {
				fetchNewsItemTask.cancel(true);
		         fetchNewsItemTask = null;
			}
			killAds();
		}

	}

	/**
	 * handle a failed feed fetch
	 * @param error
	 */
	private void processNewsFeedLoadFailed(com.lanvenix.http.Error error) {
		Log.e(owner.logTag,"Failed to load feed " + id + " with error " + error, error.getCause());

		// The owner hears of a failure only when there is nothing to show; otherwise the older
		// items stay in use.
		if (originalItems == null) {
			owner.feedFailed(this, error);
		}
		// Resetting refreshTime lets the next startLoading() retry at once.
		refreshTime = 0;
	}

	/**
	 * handle a successful feed fetch/download (including parsing)
	 * @param result
	 */
	    
  protected void processNewsFeedLoadSuccess(List<IListNewsItem> result) {
	   	Log.i(owner.logTag, "Received data for feed "+title);

		if (limit > 0) {
			int truncated = 0;
			// Trims from the end of the passed list itself; for example, 15 items with a limit of
			// 10 lose the last 5, and "Truncated 5" is logged.
			while (result.size() > limit) {
				result.remove(result.size() - 1);
				truncated += 1;
			}
			if (truncated > 0 && Log.isLoggable(logTag, Log.DEBUG)) {
				Log.d(logTag, "Truncated " + truncated + " stories to match the limit of " + limit);
			}
		}
		originalItems = result;

		// The owner is notified before refreshTime is set, so a startLoading() made from inside
		// that callback still sees the old time.
		owner.receivedDataForFeed(this);

		refreshTime = System.currentTimeMillis() + getFeedPollingInterval();
	}

	/**
	 * Moves each queued story to the front, saves once for the whole batch, then pins images for
	 * the queued stories.
	 */
	private void handleAppends() {
		if (toAppend != null) {
			for (IListNewsItem i: toAppend) {
				if (i instanceof Story) {
					Story s = (Story)i;
					doAppend(s);
				}
			}
			save();

			for (IListNewsItem i: toAppend) {
				if (i instanceof Story) {
					Story s = (Story)i;
					s.pinImages();
				}
			}
			toAppend = null;
		}
	}

   /**
    * A null local result counts as an empty feed, so queued appends are still applied and the
    * owner is still notified.
    */
   private void handleEmptyLocalNewsFeed() {;
	originalItems = new ArrayList<IListNewsItem>();
	localLoadingStatus = 2;
	handleAppends();
	owner.receivedDataForFeed(this);
    }

    private void handleLocalNewsLoadSuccessful(List<IListNewsItem> result) {
    	Log.i(owner.logTag, "Received data for feed "+title);

		originalItems = result;
		localLoadingStatus = 2;
		handleAppends();
		owner.receivedDataForFeed(this);
	}

	/**
	 * Serializes each item as a Story with the default converter; an item that fails, including
	 * one that is not a Story, is logged and left out, and no items give "[]".
	 */
	private String json() {
		JSONArray result = new JSONArray();
		if (originalItems != null) {
			for (int i=0; i<originalItems.size(); i++) {
				try {
					Story s = (Story)originalItems.get(i);
					result.put(s.jsonObject(new CnnNewsJSONConverter()));
				}catch(Throwable t) {
				    Log.e(logTag, "Unable to generate json for story, skipping: " + t.getMessage(), t);
				}
			}
		}
		return result.toString();
	}

	private void save() {
		if (storedLocally) {
			Cache cache = null;
			try {
				Log.d(logTag, "Saving feed");
				cache = new Cache(CnngoApplication.getInstance());
				String json = json();
				
				Data data = new Data(getFeedUrl(), json, "application/json");
				// Saved under the same feed URL that the local fetch task is given.
				cache.cacheDataForUrl(data, getFeedUrl(), -1);
			}finally {
				// The cache is closed even when building or storing the JSON throws.
				if (cache != null) {
					cache.close();
				}
			}
		}
	}

	/**
	 * Removes an equal story first, so it appears once, then puts it at the front and unpins the
	 * images of stories dropped past the limit. With a limit of 3, [a,b,c] plus d gives [d,a,b,c]
	 * and then [d,a,b]; b instead gives [b,a,c].
	 */
	private void doAppend(Story story) {
		int oldIndex = originalItems.indexOf(story);
		if (oldIndex >= 0) {
			originalItems.remove(oldIndex);
		}

		if (originalItems.size() > 0) {
			originalItems.add(0, story);
		}else{
			originalItems.add(story);
		}

		if (limit > 0) {
			while (originalItems.size() > limit) {
				IListNewsItem item = originalItems.get(originalItems.size() - 1);
				if (item instanceof Story) {
					Story oldStory = (Story)item;
					oldStory.unpinImages();
				}
				
				originalItems.remove(originalItems.size() - 1);
			}
		}
	}

	/**
	 * Works only on a loaded local feed; each story actually removed is unpinned, and the feed is
	 * saved and the owner notified only if something changed.
	 */
	public void delete(List<Story> storiesToDelete) {
		if (!storedLocally) {
			throw new RuntimeException("Cannot call delete(Story) on a non-local feed "+id);
		}

		if (originalItems == null) {
			throw new RuntimeException("Cannot delete items if the feed isn't loaded yet.  Are you calling delete(Story) not from saved activity?");
		}

		boolean changed = false;
		for (Story story : storiesToDelete){
			if (originalItems.remove(story)) {
				story.unpinImages();		
				changed = true;
			}
		}
		if (changed) {
			save();
			owner.receivedDataForFeed(this);
		}
		
	}

	/**
	 * When the feed is loaded, the story is added, saved, pinned and announced at once; otherwise
	 * it is queued and a load is started, and the load handler applies the queue.
	 */
	public void append(Story newStory) {
		if (!storedLocally) {
			throw new RuntimeException("Cannot call append(Story) on a non-local feed "+id);
		}

		if (originalItems != null) {
			doAppend(newStory);
			save();
			newStory.pinImages();
			owner.receivedDataForFeed(this);
		}else{
			if (toAppend == null) {
				toAppend = new ArrayList<IListNewsItem>();
			}
			toAppend.add(newStory);
			startLoading();
		}
	}
	
	public NewsItemType getType() {
		return owner.type;
	}

	class FetchLocalNewsItemTask extends HttpGetTask<Void, List<IListNewsItem>> {
		public FetchLocalNewsItemTask(Context context, String url, INewsConverter newsConverter) {
			super(context, url, newsConverter);
		}

		@Override
		protected void onPostExecute(List<IListNewsItem> result) {
			super.onPostExecute(result);
			
			// A null result, meaning nothing could be read, is handled as an empty feed rather
			// than as an error.
			if (result != null) {
				handleLocalNewsLoadSuccessful(result);
			}else{
				handleEmptyLocalNewsFeed();
			}
		}

	}

	class FetchNewsItemTask extends HttpGetTask<Void, List<IListNewsItem>> {
		public FetchNewsItemTask(Context context, String url, INewsConverter newsConverter) {
			super(context, url, newsConverter);
		}

		@Override
		protected void configureHttpRequest(BaseHttpRequest<List<IListNewsItem>> request) {
			super.configureHttpRequest(request);
			request.setExpirationInterval(300000);  // 5 minutes
		}
		
		@Override
		protected void onPostExecute(List<IListNewsItem> result) {
			super.onPostExecute(result);
			// Cleared before handling, so a later startLoading() does not cancel a task that has
			// already finished.
			fetchNewsItemTask = null;

			if (result != null) {
				processNewsFeedLoadSuccess(result);
			}else{
				processNewsFeedLoadFailed(getError());

			}
		}
	}

	/**
	 * Every item must be a Story, or the cast throws; the result is null when nothing is loaded.
	 */
	public Story [] originalItemsAsArrayOfStories() {
		Story [] result = null;
		if (originalItems != null) {
			result = new Story[originalItems.size()];
			int index = 0;
			for (IListNewsItem item : originalItems) {
				result[index++] = (Story) item;
			}
		}
		return result;
	}
}
