package com.lanvenix.http.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map whose values are held through soft references and dropped once garbage collected.
 */
public class SoftCache<K, V> {

    private HashMap<K, SoftValue<K, V>> cache = new HashMap<K, SoftValue<K, V>>();
    /**
     * The garbage collector queues cleared values here. purgeStaleEntries removes them from the
     * map on every operation except get().
     */
    private final ReferenceQueue<V> objects = new ReferenceQueue<V>();

    private void purgeStaleEntries() {
        for (SoftValue<K, V> sr = (SoftValue<K, V>) objects.poll(); sr != null;
                sr = (SoftValue<K, V>) objects.poll()) {
            if (cache.get(sr.key) == sr) {
                cache.remove(sr.key);
            }
        }
    }

    public synchronized void put(K key, V value) {
        purgeStaleEntries();
        SoftValue<K, V> sr = new SoftValue<K, V>(key, value);
        cache.put(key, sr);
    }

    public synchronized int size() {
        purgeStaleEntries();
        return cache.size();
    }

    /** Erases the cache entirely. */
    public synchronized void clear() {
        purgeStaleEntries();
        cache.clear();
    }

    /** Returns null if there's no such value, or if it was stored in the cache before but has
     * since been garbage collected.
     */
    public synchronized V get(K id) {
        // get() does not drain the queue. It drops only the looked-up entry, and only if its value
        // is gone.
        SoftValue<K, V> sr = cache.get(id);
        if (sr != null) {
            V obj = sr.get();
            // object got garbage collected
            if (obj == null) {
                cache.remove(id);;
            } else {
                return obj;
            }
        }
        return null;
    }

    public synchronized boolean remove(K key) {
        purgeStaleEntries();
        // True when an entry for the key was still present after purging.
        return cache.remove(key) != null;
    }

    /**
     * Keeps its key so a queued, cleared reference can find and remove its map entry.
     */
    final class SoftValue<Key extends K, Value extends V> extends SoftReference<V> {

        // we need to associate the key with the object so it can be deleted from the
        // cache (in purgeStaleEntries)
        Key key;

        public SoftValue(Key key, Value object) {
            super(object, objects);
            this.key = key;
        }

    }

}
