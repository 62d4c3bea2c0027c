package com.veltaria.android.cnngo.ireport.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.ILiveVideoListener;
import com.veltaria.android.cnngo.ireport.model.LiveVideoStory;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.lanvenix.http.BaseHttpRequest;
import com.lanvenix.http.HttpGetTask;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 
 * The LiveVideoExistencePoller will start an asynchronous request on a timer to check whether or not there is a story for live video. 
 * 
 */
public class LiveVideoExistencePoller {
	/**
	 * 15000 ms, so one poll every 15 seconds.
	 */
	private static final long LIVE_VIDEO_POLLING_INTERVAL = 15000;
	private static final String LOG_TAG = "LiveVideoExistencePoller";
	private static final String LIVE_VIDEO_URL_DOMESTIC = "http://www.news.example/partners/android/live/phone/live-video.json"; 
	private static final String LIVE_VIDEO_URL_INTERNATIONAL = "http://www.news.example/partners/android/live/phone/intl-live-video.json"; 
	
	/**
	 * Null means no poller is running; startPolling and stopPolling use it to keep at most one.
	 */
	private static PollerTask pollerTask;
	private static LiveVideoStory liveVideoStory = null;
	
	/**
	 * A copy-on-write set lets listeners subscribe or unsubscribe during notifyListeners without a
	 * ConcurrentModificationException; subscribing twice has no extra effect.
	 */
	private static CopyOnWriteArraySet<ILiveVideoListener> liveVideoListeners = new CopyOnWriteArraySet<ILiveVideoListener>();
	
	/**
	 * Use this method to notify all the subscribers that the state of the live video has changed.
	 */
	private static void notifyListeners() {
		for(ILiveVideoListener listener : liveVideoListeners) {
			listener.onLiveVideoStateChange();				
		}
	}

	/**
	 * Stops the polling task.
	 */
	public static void stopPolling() {
		if(pollerTask != null) {
			// cancel(true) interrupts the sleep; clearing the field lets startPolling create a new
			// task.
			pollerTask.cancel(true);
			pollerTask = null;
			Log.d(LOG_TAG, "Stopped PollerTask for live video story.");
		}
	}
	
	/**
	 * Returns the live video URL for the user's current region.
	 */
	private static String getLiveVideoStoryUrl() {
        String liveVideoUrl;
        // The region is read at every poll, so a region change takes effect at the next fetch.
        if (UserProfile.sharedInstance().getCurrentRegion() == Region.INTERNATIONAL){
            liveVideoUrl = LIVE_VIDEO_URL_INTERNATIONAL;
        } else {
            liveVideoUrl = LIVE_VIDEO_URL_DOMESTIC;
        }
		return liveVideoUrl;
	}

	/**
	 * Starts polling; the poller waits one interval before its first fetch.
	 */
	public static void startPollingWithDelay() {
		// The first fetch happens one interval later, because the poller sleeps before publishing.
		startPolling();
	}		
	
	/**
	 * Starts the polling task unless it is already running.
	 */
	private static void startPolling() {
		if(pollerTask == null) {
			Log.d(LOG_TAG, "Started PollerTask for live video");
			pollerTask = new PollerTask(LIVE_VIDEO_POLLING_INTERVAL);
			pollerTask.execute();			
		}		
	}

	public static LiveVideoStory getLiveVideoStory() {
		return liveVideoStory;
	}
	
	public static void subscribe(ILiveVideoListener listener) {
		liveVideoListeners.add(listener);
	}

	public static void unsubscribe(ILiveVideoListener listener) {
		liveVideoListeners.remove(listener);
	}
	
	/**
	 * A poller task implemented using AsyncTasks and Threads. It will periodically execute the FetchLiveVideoTask
	 * to determine whether or not live video is really there. 
	 *
	 */
	static class PollerTask extends AsyncTask<Void, Void, Void> {
		private long interval;
		
		public PollerTask(long interval) {
			this.interval = interval;				
		} 

		@Override
		protected Void doInBackground(Void... params) {
			while(!isCancelled()) {		
				Log.d(LOG_TAG, "PollerTask for LiveVideo fetch in " + interval + "ms.");
				try {
					// The interrupt from cancel is swallowed here; cancellation is detected by the
					// isCancelled checks instead.
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					//intentional just skip 
				}
				// Rechecked after the sleep so a cancel during the sleep starts no further fetch.
				if(!this.isCancelled()) {
					publishProgress();
				}				
			}
			
			return null;
		}
		
		/**
		 * Initiate the FetchLiveVideoTask in the ui thread so the result will automatically be processed on the ui thread. 
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			// Each poll starts its own fetch without waiting for the last one, so a fetch slower
			// than the interval can overlap the next.
			new FetchLiveVideoTask(CnngoApplication.getInstance(), getLiveVideoStoryUrl(), new LiveVideoStoryJSONConverter()).execute();
		}
		
		@Override
		protected void onCancelled() {
			Log.d(LOG_TAG, "PollerTask for LiveVideo cancelled.");
		}
	}
		
	/**
	 * Use an LanveNix HttpGetTask to run the http request that fetches the current live video story
	 * from the content server.
	 *
	 */
	
	static class FetchLiveVideoTask extends HttpGetTask<Void, LiveVideoStory> {
		public FetchLiveVideoTask(Context context, String url,
				LiveVideoStoryJSONConverter liveVideoStoryConverter) {
			super(context, url, liveVideoStoryConverter);
		}
		
		/**
		 * We don't want this http request to be cached... 
		 */
		@Override
		protected void configureHttpRequest(BaseHttpRequest<LiveVideoStory> request) {
			super.configureHttpRequest(request);
			// Disabled so every poll sees the server's current state instead of a cached response.
			request.setUsingCache(false);
		}


		@Override
		protected void onPostExecute(LiveVideoStory incomingLiveVideoStory) {
			super.onPostExecute(incomingLiveVideoStory);	
			if(incomingLiveVideoStory != null) {
				handleLiveVideoSuccessfulLoad(incomingLiveVideoStory);
			} else {
				handleNoLiveVideoFound();
			}
		}

		/**
		 * Listeners hear about a missing story only when one was present before, not on every
		 * empty poll.
		 */
		private void handleNoLiveVideoFound() {
			Log.d(LOG_TAG, "Poll fetch handleNoLiveVideoFound()");
			//any time we get no video we will reset the live video story to be null
			if(liveVideoStory != null) {
				liveVideoStory = null;
				LiveVideoExistencePoller.notifyListeners();
			}
		}

		private void handleLiveVideoSuccessfulLoad(
				LiveVideoStory incomingLiveVideoStory) {
			Log.d(LOG_TAG, "Poll fetch handleLiveVideoSuccessfulLoad()");
			//we get some kind of valid response for live video, if the content of the live story has changed, we need to let everyone know to refresh the news feed.
			//if you get an invalid live video story, reset liveVideoStory to null and let everyone know to refresh the feed.
			if(incomingLiveVideoStory != null && !incomingLiveVideoStory.equals(liveVideoStory)) {
				liveVideoStory = incomingLiveVideoStory;
			} else if(incomingLiveVideoStory == null){
				liveVideoStory = null;
			}
			
			// The story is registered with FeedManager again and listeners are notified on every
			// successful poll, even when it equals the current one.
			if(liveVideoStory != null) {
				FeedManager.setStory(liveVideoStory.getUniqueId(), liveVideoStory);
			}
			
			LiveVideoExistencePoller.notifyListeners();
			
		}
	}
}
