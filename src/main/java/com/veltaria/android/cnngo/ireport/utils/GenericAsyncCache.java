/*
 * Maps keys to soft references to values, and each entry also remembers the location from which
 * the shared CacheItemFetcher can reload its value. Entries must first be registered with
 * putValue, because getValue never creates one. When retrieval is requested and the value is
 * missing or has been cleared, the value is reloaded either on the calling thread or on a new
 * FetcherThread, which stores it and then sends a message to the caller's Handler.
 */
package com.veltaria.android.cnngo.ireport.utils;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class GenericAsyncCache<T, X, Z>
{
    private static final String TAG = CnnLog.getTag(GenericAsyncCache.class);

    private CacheItemFetcher<X, Z> fetcher;
    private HashMap<T, CacheItem<X, Z>> cache;

    public static final String MSG_ITEM_READY_KEY = "com.cnn.mobile.android.phone.util.ITEM_AVAILABLE";

    private static class FetcherThread<X, Z> extends Thread
    {
        private CacheItem<X, Z> cacheItem;
        private CacheItemFetcher<X, Z> fetchCode;
        /**
         * Sent to its Handler's thread only after the value has been stored, so the receiver can
         * then read it from the cache.
         */
        private Message onComplete;

        public FetcherThread(CacheItem<X, Z> item,
                CacheItemFetcher<X, Z> fetcher, Message onComplete)
        {
            this.cacheItem = item;
            this.fetchCode = fetcher;
            this.onComplete = onComplete;
        }

        public void run()
        {
            X fetched;
            // The fetcher keeps its result in a single field, so holding its lock from run through
            // getValue stops another fetch from replacing that result in between.
            synchronized (fetchCode)
            {
                fetchCode.run(cacheItem.loc);
                fetched = fetchCode.getValue();
            }
            cacheItem.setValue(fetched);
            onComplete.sendToTarget();
        }
    }

    private static class CacheItem<X, Z>
    {
        /**
         * Soft, so the garbage collector may clear the value when memory is low; loc stays so the
         * value can be fetched again.
         */
        private SoftReference<X> val;
        public Z loc;

        public CacheItem(X obj, Z location)
        {
            val = new SoftReference<X>(obj);
            loc = location;
        }

        public X getValue()
        {
            return val.get();
        }

        public synchronized void setValue(X newVal)
        {
            val = new SoftReference<X>(newVal);
        }
    }

    public GenericAsyncCache(CacheItemFetcher<X, Z> fetcher)
    {
        cache = new HashMap<T, CacheItem<X, Z>>();
        this.fetcher = fetcher;
    }

    /**
     * Synchronous form; when no entry exists for the key it returns null whatever doRetreival
     * says.
     */
    public X getValue(T key, boolean doRetreival)
    {
        return getValue(key, false, null, doRetreival);
    }
    
    public X getValue(T key, boolean async, Handler myHandler, boolean doRetreival)
    {
        X ret = null;

        CacheItem<X, Z> cacheEntry = cache.get(key);

        if (cacheEntry == null)
        {
            // A null key reaches toString here and throws.
            Log.d(TAG, "Key not found in cache." + key.toString());
        }
        else
        {
            ret = cacheEntry.val.get();

            if (doRetreival && ret == null)
            {
                Log.d(TAG, "Item not found in cache, fetching.");
                if (async)
                {
                    // The async path needs a non-null myHandler and a Parcelable key, since the
                    // key is cast to go into the message's data bundle; this call returns null and
                    // the value arrives later.
                    Message onCompleteMsg = myHandler.obtainMessage();
                    onCompleteMsg.getData().putParcelable(MSG_ITEM_READY_KEY,
                            (Parcelable) key);
                    FetcherThread<X, Z> fetcherThread = new FetcherThread<X, Z>(
                            cacheEntry, fetcher, onCompleteMsg);
                    fetcherThread.start();
                }
                else
                {
                    X fetched;
                    synchronized (fetcher)
                    {
                        fetcher.run(cacheEntry.loc);
                        fetched = fetcher.getValue();
                    }
                    cacheEntry.setValue(fetched);
                    // Reads the value back through the entry; if its soft reference has already
                    // been cleared, the strongly held local value is returned instead.
                    ret = cache.get(key).val.get();
                    if (ret == null)
                    {
                        Log.d(TAG,
                                "Uh oh, item disappeared before we could return it.");
                        ret = fetched;
                    }
                }
            }
        }

        return ret;
    }

    public boolean containsKey(T key)
    {
        return cache.containsKey(key);
    }

    /**
     * Replaces any earlier entry for id; a null value makes an entry that getValue can later fill
     * from loc.
     */
    public synchronized void putValue(T id, X value, Z loc)
    {
        CacheItem<X, Z> newEntry = new CacheItem<X, Z>(value, loc);
        cache.put(id, newEntry);
    }
}
