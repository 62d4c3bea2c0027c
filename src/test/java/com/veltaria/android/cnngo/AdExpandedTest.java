/*
 * Checks the ad path from the home screen on a 480x800 dp screen. A click on the banner starts the
 * expanded ad; its image must be the 250-pixel-high creative and its right button must read Done.
 * A click on that image starts the ad's web page.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home's banner opens the expanded ad, whose tap opens the ad's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AdExpandedTest {

    @Test
    public void theBannerOpensTheExpandedAdAndItsPage() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        home.findViewById(R.id.banner).performClick();
        // follow fails unless the last Intent that home started names this class.
        ADExpandedActivity expanded = AppHost.follow(home, ADExpandedActivity.class);
        // The expanded image loads on a worker thread, so the main looper runs until the app is
        // quiet.
        AppHost.waitForIdle();
        ImageView image = (ImageView) expanded.findViewById(R.id.expanded);
        // expanded.png, 300x250, not the 320x50 banner
        assertEquals(250, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        Button done = (Button) expanded.findViewById(R.id.right_btn);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("Done", done.getText().toString());

        image.performClick();
        ADWebviewActivity page = AppHost.follow(expanded, ADWebviewActivity.class);
        // The web view's last loaded URL shows which page the click opened.
        assertEquals("http://www.cnngo.com/mobile", shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
    }
}
