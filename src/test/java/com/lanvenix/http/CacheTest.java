/*
 * Checks when an expired cache entry is still served: while it is pinned, or when no network is
 * active. It also checks that an entry stored with expiry -1 stays readable.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	@Test
	public void expiredEntriesServeOnlyWhilePinnedOrOffline() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Cache cache = new Cache(context);
		cache.cacheDataForUrl(new Data("story", "old", "text/plain"), "story", 200);
		cache.pinUrl("story", "story:1");
		cache.cacheDataForUrl(new Data("local:user", "saved", "text/plain"), "local:user", -1);
		// Waits past the 200 given as the expiry of story, so from here only pinning keeps it
		// readable.
		Thread.sleep(250);

		assertEquals("old\n", TextConverter.instance.convert(cache.getDataForUrl("story")));
		cache.unpinUrl("story", "story:1");
		assertNull(cache.getDataForUrl("story"));
		assertEquals("saved\n", TextConverter.instance.convert(cache.getDataForUrl("local:user")));

		// Clearing the active network makes the expired, unpinned entry readable again.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("old\n", TextConverter.instance.convert(cache.getDataForUrl("story")));
		cache.close();
	}
}
