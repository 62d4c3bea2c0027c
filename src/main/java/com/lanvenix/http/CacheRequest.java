/*
 * Wraps one cache operation, chosen by a type code, so it can run on its own thread against the
 * shared cache held by HttpManagerService.instance. The constructors fill only the fields their
 * type needs and throw for some type codes that belong to another constructor. execute starts a
 * new thread that calls run. run waits for a slot from cacheThrottle and dispatches on the type to
 * the matching cache method. It then releases the slot only if it got one, sets completed, and
 * reports back through cacheRequestCompleted; when the cache is null, run does none of this.
 */
package com.lanvenix.http;

import android.util.Log;

class CacheRequest implements IPrioritized, Runnable {
    /**
     * Type codes that run switches on; the constructors decide which codes each one accepts.
     */
    public static final int TYPE_CLEAR_CACHE = 0;
    public static final int TYPE_CLEAR_CACHE_IF_OLDER = 1;
    public static final int TYPE_LOCK_URL = 2;
    public static final int TYPE_UNLOCK_URL = 3;
    public static final int TYPE_UNLOCK_LOCK = 4;
    public static final int TYPE_CLEAR_ALL = 5;
    public static final int TYPE_DUMP_CACHE = 6;
    public static final int TYPE_SAVE_STRING_TO_CACHE = 7;

    private int type;

    /**
     * Target URL for the clear, pin, unpin and save operations.
     */
    private String url;
    /**
     * Cutoff passed to clearCacheForUrlIfOlderThan; only the (String, long) constructor sets it.
     */
    private long timestamp;
    /**
     * Pin owner used by the lock and unlock operations.
     */
    private String lockId;

    /**
     * These three are set only by the save constructor and used only by saveStringToCache.
     */
    private String value;
    private String contentType;
    private long expirationInterval;

    /**
     * Written at the end of run on the worker thread; volatile so the write is visible to other
     * threads that read the flag.
     */
    volatile boolean completed = false;

    /**
     * Sets only the type, leaving every other field null or zero; this fits TYPE_CLEAR_ALL and
     * TYPE_DUMP_CACHE, since run reads no fields for them.
     */
    CacheRequest(int type) {
        this.type = type;
    }

    /**
     * The second argument is stored as url for TYPE_CLEAR_CACHE but as lockId for
     * TYPE_UNLOCK_LOCK; codes with no case here keep only the type.
     */
    CacheRequest(int type, String url) {
        this.type = type;
        switch (type) {
            case TYPE_CLEAR_CACHE:
                this.url = url;
                break;

            case TYPE_UNLOCK_LOCK:
                this.lockId = url;
                break;

            case TYPE_CLEAR_CACHE_IF_OLDER:
                throw new RuntimeException("Invalid use of constructor. Use CacheRequest(String, long) instead.");
            case TYPE_LOCK_URL:
            case TYPE_UNLOCK_URL:
                throw new RuntimeException("Invalid use of constructor. Use CacheRequest(int, String, String) instead.");
            case TYPE_CLEAR_ALL:
                throw new RuntimeException("Invalid use of constructor. Use CacheRequest() instead.");
        }
    }

    /**
     * Stores both url and lock only for TYPE_LOCK_URL and TYPE_UNLOCK_URL; codes with no case keep
     * only the type.
     */
    CacheRequest(int type, String url, String lock) {
        this.type = type;
        switch (type) {
            case TYPE_CLEAR_CACHE_IF_OLDER:
                throw new RuntimeException("Invalid use of constructor. Use CacheRequest(String, long) instead.");
            case TYPE_LOCK_URL:
            case TYPE_UNLOCK_URL:
                this.lockId = lock;
                this.url = url;
                break;

            case TYPE_CLEAR_CACHE:
            case TYPE_UNLOCK_LOCK:
                throw new RuntimeException("Invalid use of constructor. Use CacheRequest(int, String) instead.");
            case TYPE_CLEAR_ALL:
                throw new RuntimeException("Invalid use of constructor. Use CacheRequest() instead.");
        }
    }

    /**
     * The type is fixed to TYPE_CLEAR_CACHE_IF_OLDER, so no type check is needed.
     */
    CacheRequest(String url, long timestamp) {
        this.type = TYPE_CLEAR_CACHE_IF_OLDER;
        this.url = url;
        this.timestamp = timestamp;
    }

    /**
     * The type is fixed to TYPE_SAVE_STRING_TO_CACHE; these values are turned into a Data only
     * when run reaches saveStringToCache.
     */
    CacheRequest(String url, String value, String contentType, long expirationInterval) {
        this.type = TYPE_SAVE_STRING_TO_CACHE;
        this.url = url;
        this.value = value;
        this.contentType = contentType;
        this.expirationInterval = expirationInterval;
    }

    @Override
    public int getPriority() {
        // Every cache request reports the same priority, 0.
        return 0;
    }

    @Override
    public void run() {
        // Lets finally release the throttle only if this request holds a slot; an interrupt during
        // the wait leaves it false.
        boolean didLock = false;

        if (HttpManagerService.instance.cache != null) {
            try {
                Log.i("HttpManager", "Cache request waiting on execution slot in lane 1");
                // Blocks until cacheThrottle admits this request; if the wait is interrupted, the
                // operation is skipped, but finally still marks the request complete.
                HttpManagerService.instance.cacheThrottle.aquire(this, 1, 1);
                didLock = true;
                Log.i("HttpManager", "Cache request executing");

                // A type code with no case does nothing here but still goes through release and
                // completion.
                switch (type) {
                    case TYPE_CLEAR_CACHE:
                        HttpManagerService.instance.cache.clearCacheForUrl(url);
                        break;

                    case TYPE_CLEAR_CACHE_IF_OLDER:
                        HttpManagerService.instance.cache.clearCacheForUrlIfOlderThan(url, timestamp);
                        break;

                    case TYPE_LOCK_URL:
                        HttpManagerService.instance.cache.pinUrl(url, lockId);
                        break;

                    case TYPE_UNLOCK_URL:
                        HttpManagerService.instance.cache.unpinUrl(url, lockId);
                        break;

                    case TYPE_UNLOCK_LOCK:
                        HttpManagerService.instance.cache.unpinAllUrls(lockId);
                        break;

                    case TYPE_CLEAR_ALL:
                        HttpManagerService.instance.cache.clearAllCache();
                        break;

                    case TYPE_DUMP_CACHE:
                        HttpManagerService.instance.cache.printContents();
                        break;

                    case TYPE_SAVE_STRING_TO_CACHE:
                        saveStringToCache();
                        break;
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting to acquire the lock
            } finally {
                if (didLock) {
                    HttpManagerService.instance.cacheThrottle.release();
                }

                // Set before cacheRequestCompleted, so the callback already sees the request as
                // completed, even after an interrupt.
                completed = true;

                HttpManagerService.instance.cacheRequestCompleted(this);

                Log.i("HttpManager", "Cache request done executing");
            }
        }
    }

    private void saveStringToCache() {
        // The three-argument Data constructor passes a null encoding, so the value is encoded as
        // utf8. The result is stored under url with expirationInterval.
        Data data = new Data(url, value, contentType);
        HttpManagerService.instance.cache.cacheDataForUrl(data, url, expirationInterval);
    }

    public void execute() {
        // Each call starts a new thread, so calling execute twice runs the operation twice.
        new Thread(this).start();
    }
}
