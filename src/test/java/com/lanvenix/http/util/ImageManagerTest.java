/*
 * Registers the loader site's 1x1 GIF under a category with ImageManager. It checks that the
 * listener and getImage both end up with the decoded bitmap, which is not there right after
 * registering.
 */
package com.lanvenix.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.lanvenix.http.Error;
import com.lanvenix.http.HttpManagerService;
import com.lanvenix.http.LoadGroup;
import com.lanvenix.http.LoaderSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	@Test
	public void deliversTheRegisteredImageToItsListener() throws Exception {
		ServiceController<HttpManagerService> service = LoaderSite.startService("");
		final Bitmap[] loaded = new Bitmap[1];
		ImageManager images = new ImageManager(new IImageManagerListener() {
			public void imageLoaded(String categoryName, Bitmap bitmap) {
				// Bitmaps for any other category are stored as null, so the wait below ends only
				// for the "logo" image.
				loaded[0] = "logo".equals(categoryName) ? bitmap : null;
			}

			public void imageNotLoaded(String categoryName, Error error) {
			}
		}, new LoadGroup(0, false));
		images.registerImage("logo", LoaderSite.URL + "image.gif");
		// Registering only starts the load; the image is not available at once.
		assertNull(images.getImage("logo"));
		LoaderSite.await(() -> loaded[0] != null);
		// Width 1 confirms the served one-pixel GIF was decoded.
		assertEquals(1, loaded[0].getWidth());
		assertEquals(loaded[0], images.getImage("logo"));
		LoaderSite.stopService(service);
	}
}
