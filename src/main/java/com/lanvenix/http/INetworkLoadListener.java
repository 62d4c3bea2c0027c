package com.lanvenix.http;

/**
 * Notified when a request is about to be loaded from the network
 * rather than served from the cache.
 */
public interface INetworkLoadListener {
	
	/**
	 * Called only when the cache cannot serve the URL.
	 */
	void requestWillStartLoadingFromNetwork(String url);
}
