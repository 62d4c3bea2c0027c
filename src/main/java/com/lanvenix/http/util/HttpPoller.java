/*
 * Loads a URL through HttpManager, with itself as the request listener, then waits interval
 * milliseconds after each response or failure before loading again, using a TimerTask on the
 * shared timer. status tracks the current load, timestamp the last finished one, and timer the
 * single pending poll; every change to them happens inside synchronized methods. Construction
 * calls resume, so polling starts at once; pause cancels both the running load and the timer, and
 * results arriving while paused are ignored.
 */
package com.lanvenix.http.util;

import android.util.Log;

import com.lanvenix.http.CacheMode;
import com.lanvenix.http.Data;
import com.lanvenix.http.Error;
import com.lanvenix.http.HttpManager;
import com.lanvenix.http.ILoadGroup;
import com.lanvenix.http.ILoadRequestListener;

import java.util.TimerTask;

/**
 * Periodically loads a URL and reports each result to a listener.
 */
public class HttpPoller implements ILoadRequestListener {
    private static final String LOG_TAG = "HttpPoller";

    private String url;
    /**
     * When set, the URL is fetched from the provider again before each load; url then holds the
     * last URL actually requested, which cancelLoad uses.
     */
    private IUrlProvider urlProvider;
    private long interval;
    /**
     * Time of the last completed response or failure, compared with interval by resume.
     */
    private long timestamp = 0;
    private CacheMode cacheMode;
    private ILoadGroup loadGroup;
    private Object[] options;
    private int status;
    private IHttpPollerListener listener = null;
    /**
     * Starts true; the resume call in each constructor clears it.
     */
    private boolean paused = true;

    private TimerTask timer;

    public HttpPoller(IUrlProvider urlProvider, long interval, CacheMode cacheMode,
            ILoadGroup loadGroup, IHttpPollerListener listener, Object... options)
    {
        this.urlProvider = urlProvider;
        this.interval = interval;
        this.cacheMode = cacheMode;
        this.loadGroup = loadGroup;
        this.options = options;
        this.listener = listener;
        this.status = ILoadingStatus.NONE;
        resume();
    }

    public HttpPoller(String url, long interval, CacheMode cacheMode, ILoadGroup loadGroup,
            IHttpPollerListener listener, Object... options)
    {
        this.url = url;
        this.interval = interval;
        this.cacheMode = cacheMode;
        this.loadGroup = loadGroup;
        this.options = options;
        this.listener = listener;
        this.status = ILoadingStatus.NONE;
        resume();
    }

    private void load() {
        // Every caller clears the pending timer before loading, so a timer still set here means
        // two polls were scheduled at once.
        if (timer != null) {
            throw new RuntimeException("Timer should be null when we are loading");
        }
        if (status != ILoadingStatus.LOADING) {
            if (urlProvider != null) {
                this.url = urlProvider.getUrl();
            }
            Log.i(LOG_TAG, "Starting load of " + url);
            HttpManager.loadUrl(
                url, this.cacheMode, this.loadGroup, this, this.options);
            this.status = ILoadingStatus.LOADING;
        }
    }

    private void cancelLoad() {
        if (status == ILoadingStatus.LOADING) {
            // Passes true only for NO_CACHING; with any caching mode the cancel is made with
            // false.
            boolean killRequest = cacheMode == CacheMode.NO_CACHING;
            Log.i(LOG_TAG, "Will kill request for " + url);
            HttpManager.cancelRequestForListener(url, this, killRequest);
            this.status = ILoadingStatus.NONE;
        }
    }

    /**
     * Each TimerTask passes itself, and only the task still held in timer may load; a task that
     * fired after being replaced or cancelled by pause, resume or scheduleNextPoll is ignored.
     */
    private synchronized void poll(TimerTask originalTimer) {
        if (timer == originalTimer) {
            timer.cancel();
            timer = null;
            load();
        }
    }

    public synchronized void resume() {
        this.paused = false;
        if (status == ILoadingStatus.LOADING) {
            // we are currently loading something - will be called back.
            // N.B. there can be discrepancies between the URL we are loading and the URL the
            // provider provides. It's not a big deal.
            Log.i(LOG_TAG, "[Resuming poller] already loading " + url);
        } else if (
            status == ILoadingStatus.NONE ||
            status == ILoadingStatus.FAILED ||
            (System.currentTimeMillis() - timestamp) >= interval)
        {
            // Loads at once when nothing has loaded yet, after a failure, or once interval has
            // passed since the last result, dropping any pending timer first.
            Log.i(LOG_TAG, "[Resuming poller] Will load " + (urlProvider != null ? urlProvider.getUrl() : url));
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            load();
        } else if (timer == null) {
            // Waits only for the rest of the interval; for example interval 60000 and a result
            // 45000 ms ago give a 15000 ms timer.
            long timerDelay = interval - (System.currentTimeMillis() - timestamp);
            Log.i(LOG_TAG, "[Resuming poller] creating a " + timerDelay + " ms timer to poll " +
                (urlProvider != null ? urlProvider.getUrl() : url));
            timer = new TimerTask() {
                @Override
                public void run() {
                    poll(this);
                }
            };
            Shared.timer().schedule(timer, timerDelay);
        } else {
            Log.i(LOG_TAG, "[Resuming poller] don't need to do anything for " +
                (urlProvider != null ? urlProvider.getUrl() : url));
        }
    }

    public synchronized void pause() {
        this.paused = true;
        // cancelLoad puts status back to NONE, so the next resume loads immediately instead of
        // waiting.
        if (status == ILoadingStatus.LOADING) {
            Log.i(LOG_TAG, "Cancelling load for " + url);
            cancelLoad();
        }
        if (timer != null) {
            Log.i(LOG_TAG, "Cancelling poll timer for " +
                (urlProvider != null ? urlProvider.getUrl() : url));
            timer.cancel();
            timer = null;
        }
    }

    private void scheduleNextPoll() {
        Log.i(LOG_TAG, "Scheduling next poll in " + interval + "ms");
        // Replaces any pending timer so that only one poll is ever queued.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new TimerTask() {
            @Override
            public void run() {
                poll(this);
            }
        };
        Shared.timer().schedule(timer, interval);
    }
    
    @Override
    public synchronized void requestFailed(String requestIdOrUrl, Error error) {
        // A result that arrives after pause is ignored: status stays as pause left it and no
        // further poll is scheduled.
        if (!paused) {
            status = ILoadingStatus.FAILED;
            timestamp = System.currentTimeMillis();
            if (listener != null & !paused) {
                listener.pollFailed(this, error);
            }
            // The next poll comes after the same interval whether the load failed or succeeded.
            scheduleNextPoll();
        }
    }

    @Override
    public synchronized void requestReceivedResponse(
            String requestIdOrUrl, Data data, Object result)
    {
        if (!paused) {
            status = ILoadingStatus.LOADED;
            timestamp = System.currentTimeMillis();
            if (listener != null & !paused) {
                listener.pollReceivedResponse(this, data, result);
            }
            scheduleNextPoll();
        }
    }

}
