/*
 * Runs an HttpPoller on the loader site's text page through a started HttpManagerService. It
 * checks that the first poll's converted text reaches the listener's success callback.
 */
package com.lanvenix.http.util;

import static org.junit.Assert.assertEquals;

import com.lanvenix.http.CacheMode;
import com.lanvenix.http.Data;
import com.lanvenix.http.Error;
import com.lanvenix.http.HttpManagerService;
import com.lanvenix.http.LoadGroup;
import com.lanvenix.http.LoadOptions;
import com.lanvenix.http.LoaderSite;
import com.lanvenix.http.TextConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HttpPollerTest {

	@Test
	public void deliversEachPollToItsListener() throws Exception {
		ServiceController<HttpManagerService> service = LoaderSite.startService("");
		// A one-slot array lets the anonymous listener, called later, hand back either the result
		// or the error; the wait ends on whichever arrives first.
		final Object[] polled = new Object[1];
		HttpPoller poller = new HttpPoller(LoaderSite.URL + "text?poll", 60000, CacheMode.NO_CACHING, new LoadGroup(0, false),
				new IHttpPollerListener() {
					public void pollReceivedResponse(HttpPoller poller, Data data, Object result) {
						polled[0] = result;
					}

					public void pollFailed(HttpPoller poller, Error error) {
						polled[0] = error;
					}
				}, LoadOptions.CONVERTER, TextConverter.instance);
		LoaderSite.await(() -> polled[0] != null);
		// Pausing before the service is stopped keeps the poller from issuing further polls while
		// the service shuts down.
		poller.pause();
		// The site sends "hit 1" without a newline for the first hit of this URL, so the trailing
		// newline is added on the loading side.
		assertEquals("hit 1\n", polled[0]);
		LoaderSite.stopService(service);
	}
}
