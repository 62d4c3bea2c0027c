/*
 * Callback handed the WebService whose status has changed.
 */
package com.lanvenix.http;

public interface IWebServiceObserver {
	
	void onWebServiceChangedStatus(WebService service);	
}
