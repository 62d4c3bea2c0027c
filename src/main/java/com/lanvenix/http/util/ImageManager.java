/*
 * Maps category names to URLs and keeps one state per URL, so categories that share a URL share
 * one load and one bitmap. getImage returns a bitmap right away only when one is loaded and still
 * softly reachable; otherwise it starts an HttpManager load through BitmapConverter and returns
 * null. The outcome arrives later in requestReceivedResponse or requestFailed, which pass it to
 * every category registered for that URL. Listener calls are always posted to the main thread and
 * run under lock, while the maps and states are guarded by this object's monitor.
 */
package com.lanvenix.http.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvenix.http.BitmapConverter;
import com.lanvenix.http.CacheMode;
import com.lanvenix.http.Data;
import com.lanvenix.http.Error;
import com.lanvenix.http.HttpManager;
import com.lanvenix.http.ILoadGroup;
import com.lanvenix.http.ILoadRequestListener;
import com.lanvenix.http.ILoadable;
import com.lanvenix.http.LoadOptions;
import com.lanvenix.http.PassThroughLoadGroup;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Loads images registered under category names and delivers them, or their load errors, to a
 * listener on the main thread.
 */
public final class ImageManager implements ILoadRequestListener, ILoadable {
    
    private static final String LOG_TAG = "ImageManager";
    
    public static final String ERROR_DOMAIN = "ImageManagerErrorDomain";
    public static final int ERROR_UNDEFINED_IMAGE = 1001;
    
    /**
     * One per URL; loadingStatus goes from NONE to LOADING, then to LOADED or FAILED, and
     * cancelPendingLoads puts LOADING back to NONE.
     */
    private static class ImageState {
        /**
         * Held softly so the bitmap can be reclaimed under memory pressure; getImage reloads it
         * once the reference is cleared.
         */
        SoftReference<Bitmap> image = null;
        Error error;
        int loadingStatus = ILoadingStatus.NONE;
    }
        
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards listener calls, kept apart from the monitor that guards the maps.
     */
    private Object lock = new Object();
    private HashMap<String, ImageState> imageStates = new HashMap<String, ImageState>();
    private HashMap<String, String> urls = new HashMap<String, String>();
    private IImageManagerListener listener;
    /**
     * volatile because getLoadGroup and setLoadGroup are not synchronized.
     */
    private volatile ILoadGroup loadGroup;
    private CacheMode cacheMode;

    public ImageManager(IImageManagerListener listener, ILoadGroup loadGroup) {
        this.loadGroup = loadGroup;
        this.listener = listener;
        // Caches hard by default; setCacheMode affects only loads started afterwards.
        this.cacheMode = CacheMode.HARD_CACHING;
    }

    public void registerImage(String categoryName, String url) {
        synchronized (this) {
            // Registering a category again replaces its URL; any state held for the old URL stays
            // in imageStates.
            urls.put(categoryName, url);
        }
    }

    private void deliverError(final String categoryName, final Error err) {
        // Errors are always delivered later on the main thread, even when getImage itself runs
        // there.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.imageNotLoaded(categoryName, err);
                    }
                }
            }
        });
    }

    private void deliverImage(final String categoryName, final Bitmap bitmap) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.imageLoaded(categoryName, bitmap);
                    }
                }
            }
        });
    }

    /**
     * The undefined-category error uses code 1001 in ERROR_DOMAIN and is delivered through the
     * listener, not returned.
     */
    public Bitmap getImage(String categoryName){
        // consider 2 cases - image in cache and image not in cache.
        Bitmap result = null;
        String url = urls.get(categoryName);
        if (url == null) {
            Log.e(LOG_TAG, "Requesting an undefined image name");
            synchronized (lock) {
                deliverError(
                    categoryName,
                    new Error(ERROR_DOMAIN, ERROR_UNDEFINED_IMAGE,
                        "Image " + categoryName + " not defined."));
            }
        } else {
            ImageState state = null;
            boolean loadImage = false;
            synchronized (this) {
                // the same ImageState is shared by all categories registered with this url.
                state = imageStates.get(url);
                // State is created on the first request for a URL, not at registration.
                if (state == null) {
                    state = new ImageState();
                    imageStates.put(url, state);
                }
                if (state.loadingStatus == ILoadingStatus.NONE ||
                    state.loadingStatus == ILoadingStatus.FAILED)
                {
                    loadImage = true;
                }
                // Also reloads when the image loaded earlier but its soft reference has been
                // cleared; status then becomes LOADING, so this call returns null.
                if (loadImage || (state.loadingStatus == ILoadingStatus.LOADED &&
                    state.image != null && state.image.get() == null)) {
                    loadImage = true;
                    state.loadingStatus = ILoadingStatus.LOADING;
                }
            }
            if (loadImage) {
                // Started after leaving the synchronized block; the callbacks find the state by
                // URL, so the URL passed here is the key they receive.
                HttpManager.loadUrl(
                    url, cacheMode, new PassThroughLoadGroup(this), this,
                    LoadOptions.CONVERTER, BitmapConverter.instance);
            }
            // Read outside the lock, so a load started just now leaves status LOADING and null is
            // returned.
            if (state.loadingStatus == ILoadingStatus.LOADED) {
                result = state.image.get();
            } else if (state.loadingStatus == ILoadingStatus.FAILED) {
                synchronized (lock) {
                    deliverError(categoryName, state.error);
                }
            }
        }
        return result;
    }

    public synchronized void cancelPendingLoads(boolean keepPrefetching) {
        for (String url: imageStates.keySet()) {
            ImageState state = imageStates.get(url);
            // Only loads still in progress are cancelled; loaded bitmaps and failed states stay.
            if (state.loadingStatus == ILoadingStatus.LOADING) {
                // The third argument is the opposite of keepPrefetching; status goes back to NONE
                // so the next getImage starts a new load.
                HttpManager.cancelRequestForListener(url, this, ! keepPrefetching);
                state.loadingStatus = ILoadingStatus.NONE;
            }
        }
    }

    public synchronized void dehydrate(boolean keepPrefetching) {
        cancelPendingLoads(keepPrefetching);
        // Drops every state, including loaded bitmaps; categories stay registered, so a later
        // getImage loads again.
        imageStates.clear();
    }

    @Override
    public final synchronized void requestFailed(String requestIdOrUrl, Error error) {
        // After dehydrate a callback finds no state; that trips the assertion when enabled and is
        // otherwise ignored.
        ImageState state = imageStates.get(requestIdOrUrl);
        assert state != null : "Internal inconsistency - image state cannot be null on callback";
        if (state != null) {
            state.error = error;
            state.loadingStatus = ILoadingStatus.FAILED;
            // Scans all categories so that each one registered for this URL gets the error.
            for (String categoryName: urls.keySet()) {
                String url = urls.get(categoryName);
                if (url.equals(requestIdOrUrl)) {
                    deliverError(categoryName, error);
                }
            }
        }
    }

    @Override
    public final synchronized void
    requestReceivedResponse(String requestIdOrUrl, Data data, Object result) {
        // BitmapConverter is expected to produce a Bitmap; a null result throws rather than being
        // stored as loaded.
        if (result == null) {
            throw new RuntimeException("Expected actual image. Got null");
        }
        ImageState state = imageStates.get(requestIdOrUrl);
        // A response for a URL whose state was cleared by dehydrate is dropped.
        if (state != null) {
            state.image = new SoftReference<Bitmap>((Bitmap) result);
            state.loadingStatus = ILoadingStatus.LOADED;
            for (String categoryName: urls.keySet()) {
                String url = urls.get(categoryName);
                if (url.equals(requestIdOrUrl)) {
                    deliverImage(categoryName, (Bitmap) result);
                }
            }
        }
    }

    @Override
    public ILoadGroup getLoadGroup() {
        // Returns the group given to the constructor or to the last setLoadGroup call.
        return loadGroup;
    }

    public ImageManager setLoadGroup(ILoadGroup loadGroup) {
        this.loadGroup = loadGroup;
        return this;
    }

    public synchronized ImageManager setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }
}
