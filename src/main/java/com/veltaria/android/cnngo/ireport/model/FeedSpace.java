/*
 * Holds one named feed space for one region: the feeds built from that region's config array,
 * shared settings (url, limit, shareable, type) and the set of listeners. activate() makes this
 * the manager's active space, stops the previously active feed and starts the requested one,
 * replaying any items it already holds. Feeds report back through receivedDataForFeed, feedFailed
 * and the image callbacks. These forward to listeners only while this space is active, and data
 * and errors only for the active feed index. The methods that change listeners or the active index
 * lock this instance.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.util.Log;

import com.valdano.android.model.IListNewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSpace {

    String name;
    String logTag;
    CnnNewsFeed[] feeds;
    private HashMap<String, CnnNewsFeed> feedById;

    String baseUrl;
    Region region;
    int limit = 0;
    private boolean shareable = true;

    NewsItemType type;

    /**
     * -1000 marks that no feed is active. It fails the bounds checks in activate and
     * loadActiveFeed, so nothing is stopped or loaded.
     */
    private int activeFeedIndex = -1000;
    private HashSet<IFeedSpaceListener> listeners = new HashSet<IFeedSpaceListener>();

    /**
     * Throws EditionNotDefinedException when the config has no array under the region's key,
     * before any other field is read. A missing url or shareable entry throws JSONException
     * instead.
     */
    FeedSpace(String name, JSONObject config, Region region) throws JSONException, EditionNotDefinedException {
        this.region = region;

        JSONArray edition;
        try {
            edition = config.getJSONArray(region.getKey());
            if (edition == null) {
                throw new EditionNotDefinedException();
            }
        } catch (JSONException e) {
            throw new EditionNotDefinedException();
        }
        this.name = name;
        String logTagName = name;
        // Cuts names to 15 characters so the tag is at most 22 characters. For example,
        // iReportAssignments gives {Feed.iReportAssignme}.
        if (name.length() > 15) {
            logTagName = name.substring(0, 15);
        }
        logTag = "{Feed." + logTagName + "}";
        this.baseUrl = config.getString("url");
        this.limit = config.optInt("limit", 0);
        this.shareable = config.getBoolean("shareable");
        // An absent or unrecognised type leaves type null, because NewsItemType.parse returns null
        // for unknown values.
        String typeString = config.optString("type", null);
        if (typeString != null) {
            type = NewsItemType.parse(typeString);
        }
        ArrayList<CnnNewsFeed> feedsList = new ArrayList<CnnNewsFeed>();
        for (int i = 0; i < edition.length(); ++i) {
            JSONObject feedConfig = edition.getJSONObject(i);
            // Each entry's own type picks the feed class. live-video-enabled and breakingNews get
            // subclasses; anything else, including no type, gets a plain CnnNewsFeed.
            String type = feedConfig.optString("type", null);
            CnnNewsFeed feed;
            if ("live-video-enabled".equals(type)) {
                feed = new CnnLiveVideoEnabledFeed(feedConfig, this);
            } else if ("breakingNews".equals(type)) {
                feed = new CnnBreakingNewsFeed(feedConfig, this);
            } else {
                feed = new CnnNewsFeed(feedConfig, this);
            }
            feedsList.add(feed);
        }
        feeds = new CnnNewsFeed[feedsList.size()];
        feedById = new HashMap<String, CnnNewsFeed>();
        // The array keeps config order, and that order defines the indexes sent to listeners.
        // Feeds that share an id leave only the last one in feedById.
        for (int i = 0; i < feeds.length; i++) {
            CnnNewsFeed feed = feedsList.get(i);
            feeds[i] = feed;
            feedById.put(feed.id, feed);
        }
    }

    public CnnNewsFeed[] feeds() {
        return feeds;
    }

    public String name() {
        return name;
    }

    public NewsItemType getType() {
        return type;
    }

    public boolean isShareable() {
        return shareable;
    }

    /**
     * Reports this space to FeedManager first, which stops a different previously active space.
     * Changing the index stops the old feed without purging. The requested feed is started even
     * when the index is unchanged.
     */
    public synchronized void activate(int feedIndex) {
        FeedManager.activateSpace(this);
        if (activeFeedIndex != feedIndex) {
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "Activated space " + name + ", feed " + feedIndex);
            }
            if (activeFeedIndex >= 0 && activeFeedIndex < feeds.length) {
                CnnNewsFeed feed = feeds[activeFeedIndex];
                synchronized (feed) {
                    feed.stopLoading(true, false);
                }
            }
            activeFeedIndex = feedIndex;
        }
        loadActiveFeed();
    }

    /**
     * An out-of-range index, including the -1000 marker, does nothing. If the feed already holds
     * items, they go to every listener at once instead of waiting for the load to report.
     */
    private void loadActiveFeed() {
        if (activeFeedIndex >= 0 && activeFeedIndex < feeds.length) {
            CnnNewsFeed feed = feeds[activeFeedIndex];
            synchronized (feed) {
                feed.startLoading();
                if (feed.getItems() != null) {
                    for (IFeedSpaceListener listener : listeners) {
                        listener.feedLoadedItems(FeedSpace.this, activeFeedIndex, feed.getItems());
                    }
                }
            }
        }
    }

    public CnnNewsFeed getFeedById(String id) {
        return feedById.get(id);
    }

    /**
     * Duplicates throw. feedSpaceLoaded is posted to the manager's handler, so the listener gets
     * it after this call returns, not inside it.
     */
    synchronized void addListener(final IFeedSpaceListener listener) {
        if (listeners.contains(listener)) {
            throw new RuntimeException("Trying to add a duplicate listener " + listener + " to feed space " + name);
        }
        listeners.add(listener);
        FeedManager.mainThreadHandler.post(new Runnable() {
            public void run() {
                listener.feedSpaceLoaded(FeedSpace.this);
            }
        });
    }

    /**
     * Also clears the active index, so the next activate restarts loading on whatever index it is
     * given.
     */
    synchronized void stopAllLoads(boolean purge, boolean keepOnAdds) {
        for (int ii = 0; ii < feeds.length; ii++) {
            CnnNewsFeed feed = feeds[ii];
            feed.stopLoading(purge, keepOnAdds);
        }
        activeFeedIndex = -1000;
    }

    /**
     * Dehydrates only when no one is listening. FeedManager calls this for the old region's spaces
     * when the region changes.
     */
    synchronized void dehydrateIfNoListeners() {
        if (listeners.size() == 0) {
            for (int ii = 0; ii < feeds.length; ii++) {
                CnnNewsFeed feed = feeds[ii];
                feed.dehydrate();
            }
        } 
    }

    /**
     * Throws if the listener is absent. Removing the last listener clears the active index.
     */
    synchronized void removeListener(IFeedSpaceListener listener) {
        if (!listeners.contains(listener)) {
            throw new RuntimeException("Trying to remove a listener " + listener + " from feed space " + name
                    + " but it is not there!");
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            activeFeedIndex = -1000;
        }
    }

    /**
     * Matches by identity and returns -1 for a feed that is not in this space.
     */
    private int indexOfFeed(CnnNewsFeed feed) {
        for (int ii = 0; ii < feeds.length; ii++) {
            if (feeds[ii] == feed) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * True only when this space is the manager's active space and the index is the active feed, so
     * background feeds that finish loading stay silent.
     */
    private boolean shouldNotifyListener(int feedIndex) {
        return FeedManager.activeSpace == this && feedIndex == activeFeedIndex;
    }

    synchronized void receivedDataForFeed(CnnNewsFeed feed) {
        int feedIndex = indexOfFeed(feed);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "Received data for feed at index " + feedIndex);
        }
        if (shouldNotifyListener(feedIndex)) {
            for (IFeedSpaceListener listener : listeners) {
                listener.feedLoadedItems(FeedSpace.this, feedIndex, feed.getItems());
            }
        }
    }

    synchronized void feedFailed(CnnNewsFeed feed, com.lanvenix.http.Error error) {
        int feedIndex = indexOfFeed(feed);
        Log.w(logTag, "Received error for feed at index " + feedIndex + ": " + error);
        if (shouldNotifyListener(feedIndex)) {
            for (IFeedSpaceListener listener : listeners) {
                listener.feedFailedWithError(FeedSpace.this, feedIndex, error);
            }
        }
    }
    
    /**
     * Checks only that the space is active, not the feed index, so image results from any feed of
     * the active space reach listeners.
     */
    synchronized void failedToLoadImageForItem(CnnNewsFeed feed, IListNewsItem item, String imageUrl,
            com.lanvenix.http.Error error) { 
        int feedIndex = indexOfFeed(feed);
        Log.w(logTag, "Received error for feed at index " + feedIndex + ": " + error);
        if (FeedManager.activeSpace == this) {
            for (IFeedSpaceListener listener : listeners) {
                listener.itemFailedToLoadImageWithError(FeedSpace.this, feedIndex, item, imageUrl, error);
            }
        }
    }
    
    synchronized void loadedImageForItem(CnnNewsFeed feed, IListNewsItem item, String imageUrl) {
        int feedIndex = indexOfFeed(feed);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "Received image for story");
        }
        if (FeedManager.activeSpace == this) {
            for (IFeedSpaceListener listener : listeners) {
                listener.itemLoadedImage(FeedSpace.this, feedIndex, item, imageUrl);
            }
        }
    }

    /**
     * Thrown by the constructor when the region has no array. FeedManager turns it into a domestic
     * fallback or a parse failure.
     */
    public static class EditionNotDefinedException extends Exception {

		private static final long serialVersionUID = -232460006479451191L;
        
    }
}
