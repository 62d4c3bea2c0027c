package com.lanvenix.http;

/**
 * Policy for how requests choose between the cache and the network.
 */
public enum CacheMode {
	// no caching at any time
	NO_CACHING,
	// don't do any network access, just use the cache
	CACHE_ONLY,
	HARD_CACHING,
	SOFT_CACHING,
	CACHE_FIRST
}
