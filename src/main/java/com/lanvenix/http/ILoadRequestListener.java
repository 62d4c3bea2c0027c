/*
 * Callbacks reporting either the data received for a request ID or the error that failed it.
 */
package com.lanvenix.http;

public interface ILoadRequestListener {
	
	void requestReceivedResponse(String requestId, Data data, Object options);

	void requestFailed(String requestId, Error error);

}
