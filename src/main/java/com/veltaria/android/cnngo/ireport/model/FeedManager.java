/*
 * Keeps every configured feed space in memory, grouped by region and then by name, and runs them
 * only while something holds a reference. retain and subscribe count referrers; the first one
 * parses the bundled feeds.json asset into one FeedSpace per name for each region except UNKNOWN.
 * Releasing the last referrer schedules a delayed stop, which a new retain can cancel.
 * Registration, lookup, retain, release and the active-space methods all lock FeedManager.class.
 * The class also tracks the active space and region, so switching spaces stops the old one's
 * loads, and keeps a cache of stories by article id.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.os.Handler;
import android.util.Log;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.ireport.service.FetchUtils;
import com.lanvenix.http.util.CountingSet;
import com.lanvenix.http.util.Shared;
import com.lanvenix.http.util.SoftCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses out the list of feeds once and keeps them in memory, and
 * shares this info through methods.
 */
public class FeedManager {
    private static final String LOG_TAG = "FeedManager";

    /**
     * Created when the class initialises, so it posts to the Looper of that thread; delayed
     * shutdowns and feedSpaceLoaded callbacks run there.
     */
    static Handler mainThreadHandler = new Handler();
    /**
     * The pending shutdown task, or null. A task that fires only stops the manager while it is
     * still the value held here.
     */
    static TimerTask shutdownTimer = null;
    /**
     * Delay given to the shared timer before an idle manager is stopped.
     */
    private static final long SHUTDOWN_DELAY = 3000;
    
    /**
     * Objects passed to retain or subscribe; an empty set means nothing holds the manager.
     */
    private static CountingSet<Object> referrers = new CountingSet<Object>();
    /**
     * Maps region, then feed space name, to the space. It is null until the config is parsed and
     * null again after stop().
     */
    private static HashMap<Region, HashMap<String, FeedSpace>> spaces = null;
    private static SoftCache<String, Story> stories = new SoftCache<String, Story>();

    /**
     * The space most recently activated; FeedSpace checks it before notifying listeners.
     * activeRegion survives deactivate, so a later region change can still dehydrate the old
     * edition.
     */
    static FeedSpace activeSpace = null;
    static Region activeRegion = null;

    public static final String SAVED = "SAVED";
    public static final String ID_TOP_STORIES = "topstories";
    public static final String ID_TOP_VIDEO = "video-topvideo";
    public static final String HEADLINES = "headlines";
    public static final String IREPORT_ASSIGNMENTS = "iReportAssignments";
    public static final String USER = "user";
    public static final String VIDEO = "video";
    public static final String IREPORT_FEATURED = "iReportFeatured";

    /**
     * Creates the outer and per-region maps on demand. A second space with the same name in a
     * region replaces the first.
     */
    private static void register(FeedSpace feedSpace, Region edition) {
        synchronized (FeedManager.class) {
            if (spaces == null) {
                spaces = new HashMap<Region, HashMap<String, FeedSpace>>();
            }
            HashMap<String, FeedSpace> regionalSpaces = spaces.get(edition);
            if (regionalSpaces == null) {
                regionalSpaces = new HashMap<String, FeedSpace>();
                spaces.put(edition, regionalSpaces);
            }
            regionalSpaces.put(feedSpace.name, feedSpace);
        }
    }
    
    /**
     * Returns null before start() and for an unknown name or region, so callers must check the
     * result.
     */
    public static FeedSpace getFeedSpace(String name, Region edition) {
        synchronized (FeedManager.class) {
            if (spaces == null) {
                return null;
            }
            HashMap<String, FeedSpace> regionalSpaces = spaces.get(edition);
            if (regionalSpaces == null) {
                return null;
            }
            return regionalSpaces.get(name);
        }
    }

    /**
     * Builds one FeedSpace for each top-level key and each region except UNKNOWN. Region.values()
     * yields DOMESTIC before INTERNATIONAL. So when a key has no international edition, the
     * domestic space is already registered, and that same instance is registered again under
     * INTERNATIONAL. A key with no domestic edition aborts the whole parse.
     */
    private static void parseConfig(JSONObject config) throws JSONException {

        for (@SuppressWarnings("unchecked")
        Iterator<String> iter = config.keys(); iter.hasNext();) {
            String key = iter.next();
            for (Region region : Region.values()) {
                if (region == Region.UNKNOWN) {
                    continue;
                }
                FeedSpace space;
                try {
                    space = new FeedSpace(key, config.getJSONObject(key), region);
                } catch (FeedSpace.EditionNotDefinedException e) {
                    if (region.equals(Region.DOMESTIC)) {
                        throw new JSONException("Feed space " + key + " does not have domestic edition defined");
                    } else {
                        space = getFeedSpace(key, Region.DOMESTIC);
                    }
                }
                register(space, region);
            }
        }
    }

    /**
     * Reads and parses the config synchronously. Read and parse errors become RuntimeExceptions,
     * so a bad asset makes the first retain throw.
     */
    private static void start() {
        try {
            String configString = FetchUtils.convertStreamToString(CnngoApplication.getInstance().getAssets()
                .open("feeds.json"));
            JSONObject config = new JSONObject(configString);
            parseConfig(config);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read config file: " + e.toString(), e);
        } catch (JSONException e) {
            throw new RuntimeException("Invalid config file: " + e.toString(), e);
        }
        Log.i(LOG_TAG, "Started feed manager");
    }

    /**
     * Stops and purges every space's loads, forgets all referrers and drops the space map, so the
     * next retain parses the config again.
     */
    static void stop() {
        if (spaces != null) {
            for (HashMap<String, FeedSpace> regionalSpaces : spaces.values()) {
                for (FeedSpace space : regionalSpaces.values()) {
                    space.stopAllLoads(true, true);
                }
            }
        }
        referrers.clear();
        spaces = null;
        Log.i(LOG_TAG, "Stopped feed manager");
    }

    /**
     * Only the move from zero referrers does any work. With no pending shutdown it starts the
     * manager; otherwise it cancels the pending task and keeps the spaces already loaded. For
     * example, release at time 0 schedules a stop, a retain one second later cancels it, and
     * nothing is reparsed.
     */
    public static void retain(Object referrer) {
        synchronized (FeedManager.class) {
            if (referrers.size() == 0) {
                if (shutdownTimer == null) {
                    start();
                } else {
                    shutdownTimer.cancel();
                    shutdownTimer = null;
                    Log.i(LOG_TAG, "Feed manager already started, cancelling shutdown timer.");
                }
            }
            referrers.add(referrer);
        }
    }
    
    /**
     * Retains first so the config is loaded before getFeedSpace runs. The listener itself is the
     * referrer, and it stays retained even when the name is unknown.
     */
    public static void subscribe(String feedSpaceName, Region edition, IFeedSpaceListener listener) {
        retain(listener);
        FeedSpace space = getFeedSpace(feedSpaceName, edition);
        if (space != null) {
            space.addListener(listener);
        }
    }

    /**
     * When the count reaches zero, a new shutdown task replaces the field and is scheduled.
     */
    public static void release(Object referrer) {
        synchronized (FeedManager.class) {
            referrers.remove(referrer);
            if (referrers.size() == 0) {
                shutdownTimer = new TimerTask() {
                    public void run() {
                        synchronized (FeedManager.class) {
                            // The timer thread only checks that this task is still current, then
                            // hands the actual stop to the handler thread.
                            if (shutdownTimer == this) {
                                final TimerTask originalTask = this;
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (FeedManager.class) {
                                           // Checked again on the handler thread, because a retain
                                           // between the timer firing and this runnable running
                                           // clears shutdownTimer; in that case nothing is
                                           // stopped.
                                           if (shutdownTimer == originalTask) {
                                               shutdownTimer.cancel();
                                               shutdownTimer = null;
                                               stop();
                                           }
                                        }
                                    }
                                });
                            }
                        }
                    }
                };
                Log.i(LOG_TAG, "Scheduling shutdown timer");
                Shared.timer().schedule(shutdownTimer, SHUTDOWN_DELAY);
            }
        }
    }

    /**
     * Removes the listener before releasing it, the reverse of subscribe. removeListener throws if
     * the listener was never added to that space.
     */
    public static void unsubscribe(String feedSpace, Region edition, IFeedSpaceListener listener) {
        FeedSpace space = getFeedSpace(feedSpace, edition);
        if (space != null) {
            space.removeListener(listener);
        }
        release(listener);
    }
    
    /**
     * Locks the cache itself rather than the class, so story access does not contend with the feed
     * space lifecycle calls.
     */
    public static void setStory(String articleId, Story story) {
        synchronized (stories) {
            stories.put(articleId, story);
        }
    }

    /**
     * Returns the cached story for the id. On a miss with a non-null class, it builds one through
     * the no-argument constructor, gives it the id and caches it. On a miss with a null class, it
     * returns null.
     */
    public static Story getStory(String articleId, Class<? extends Story> storyClass) {
        synchronized (stories) {
            Story story = stories.get(articleId);
            
            if (story == null && storyClass != null) {
                try {
                    story = storyClass.newInstance();
                } catch (IllegalAccessException e) {
                    Log.e(LOG_TAG, "Cannot create a story: " + e.getMessage(), e);
                } catch (InstantiationException e) {
                    Log.e(LOG_TAG, "Cannot create a story: " + e.getMessage(), e);
                }
                story.setUniqueId(articleId);
                stories.put(articleId, story);
            }
            return story;
        }
    }

    /**
     * Locks FeedManager.class like the blocks above. Switching to a different space stops the
     * previous space's loads with purging; if the region also changes, each space of the old
     * region that has no listeners is dehydrated. Activating the current space again does nothing.
     */
    static synchronized void activateSpace(FeedSpace newActive) {
        if (newActive != activeSpace) {
            if (activeSpace != null) {
                activeSpace.stopAllLoads(true, false);
                if (newActive.region != activeRegion) {
                    HashMap<String, FeedSpace> edition = spaces.get(activeRegion);
                    for (FeedSpace fs : edition.values()) {
                        fs.dehydrateIfNoListeners();
                    }
                }
            }
            activeRegion = newActive.region;
            activeSpace = newActive;
        }
    }

    /**
     * Stops the active space's loads, purging only when asked, and leaves activeRegion unchanged.
     */
    public static synchronized void deactivate(boolean dehydrate) {
        if (activeSpace != null) {
            activeSpace.stopAllLoads(dehydrate, false);
            activeSpace = null;
        } 
    }
}
