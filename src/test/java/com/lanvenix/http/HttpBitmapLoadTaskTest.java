/*
 * Checks that the bitmap load task shows a placeholder at once, then either puts the loaded image
 * into the view or shows an error drawable when the load fails.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpBitmapLoadTaskTest {

	/**
	 * Starts the site, runs the task on a new view and waits for onPostExecute; the override calls
	 * super first, so the view is updated before done is set.
	 */
	private ImageView load(String url) throws Exception {
		LoaderSite.start();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		final boolean[] done = new boolean[1];
		new HttpBitmapLoadTask(url, view, android.R.drawable.ic_popup_sync, android.R.drawable.ic_delete) {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				done[0] = true;
			}
		}.execute();
		// Right after execute, the view already holds the placeholder resource.
		assertEquals(android.R.drawable.ic_popup_sync, shadowOf(view.getDrawable()).getCreatedFromResId());
		LoaderSite.await(() -> done[0]);
		return view;
	}

	@Test
	public void putsTheImageIntoItsView() throws Exception {
		ImageView view = load(LoaderSite.URL + "image.gif");
		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void showsTheErrorDrawableWhenTheLoadFails() throws Exception {
		assertEquals(android.R.drawable.ic_delete, shadowOf(load(LoaderSite.URL + "missing.gif").getDrawable()).getCreatedFromResId());
		// An empty URL gives the same error drawable as a missing file.
		assertEquals(android.R.drawable.ic_delete, shadowOf(load("").getDrawable()).getCreatedFromResId());
	}
}
