/*
 * Keys for the flat key-value pairs passed as loadUrl options; REQUEST_ID's value is matched when
 * cancelling queued requests.
 */
package com.lanvenix.http;

public enum LoadOptions {
		REQUEST_ID,
		CONVERTER,
		RETRY_STRATEGY,
		CACHE_EXPIRATION,
		CACHE_LOCK_ID,
		CONDITIONS,
		
		SERVICE_PROVIDER
}
