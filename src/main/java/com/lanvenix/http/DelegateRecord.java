package com.lanvenix.http;

import android.util.Log;

/**
 * Ties a listener to its load group, retry strategy and lock id. Once cancelled is set, later
 * callbacks are suppressed.
 */
class DelegateRecord {
    ILoadRequestListener delegate;
    RetryStrategy retryStrategy;
    String lockId;
    boolean cancelled;
    ILoadGroup loadGroup;

    DelegateRecord(ILoadRequestListener delegate, ILoadGroup loadGroup, RetryStrategy retryStrategy, String lockId) {
        this.delegate = delegate;
        this.loadGroup = loadGroup;
        this.retryStrategy = retryStrategy;
        this.lockId = lockId;
        this.cancelled = false;
    }

    /**
     * Only listeners implementing INetworkLoadListener are told. The callback runs later on the
     * main thread, so cancellation is checked there, under the record's lock, not when posting.
     * Prefetch groups get no callback.
     */
    void notifyNetworkLoadStarted(final String requestIdOrUrl) {
        if ((delegate != null) && (delegate instanceof INetworkLoadListener)) {
            HttpManagerService.instance.mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (DelegateRecord.this) {
                        try {
                            if (!DelegateRecord.this.cancelled) {
                                if ((loadGroup == null) || !loadGroup.isPrefetch()) {
                                    ((INetworkLoadListener) delegate).requestWillStartLoadingFromNetwork(requestIdOrUrl);
                                }
                            }
                        } catch (Throwable t) {
                            // Just in case the implementation of the delegate throws an exception, we
                            // don't want it tearing down our process. Unfortunately there is not much
                            // we can do except log the exception and make sure we don't die.
                            Log.e("HttpManager", "Caught exception while executing a callback: " + t.toString(), t);
                        }
                    }
                }
            });
        }
    }

    /**
     * A record with no listener counts as prefetch.
     */
    boolean isPrefetch() {
        return ((delegate == null) || ((loadGroup != null) && loadGroup.isPrefetch()));
    }
}
