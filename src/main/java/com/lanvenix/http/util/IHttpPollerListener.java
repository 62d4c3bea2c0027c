/*
 * Receives the outcome of each HttpPoller load, either a response or an error.
 */
package com.lanvenix.http.util;

import com.lanvenix.http.Data;
import com.lanvenix.http.Error;

public interface IHttpPollerListener {

    public void pollReceivedResponse(HttpPoller poller, Data data, Object result);

    public void pollFailed(HttpPoller poller, Error error);

}
