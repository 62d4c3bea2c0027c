/*
 * Checks that HouseAdManager stores an image URL for each ad size once its refresh is due. It also
 * checks that AdManager falls back to those stored house ads when there is no active network. The
 * clock is moved past the refresh interval so refreshHouseAds actually fetches.
 */
package com.valdano.ad;

import static com.valdano.ad.AdTestSupport.await;
import static com.valdano.ad.AdTestSupport.bitmapWidth;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.valdano.ad.url.AdTagKey;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class HouseAdManagerTest {

    @Test
    public void refreshedHouseAdsShowWhenOffline() throws Exception {
        AdServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device clock is a day past the stored refresh time, 0
        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusMinutes(1));
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        HouseAdManager.refreshHouseAds(activity);
        // One preference key per size, five in all; the wait ends once refreshHouseAds has written
        // every one.
        await(() -> preferences.getAll().keySet().containsAll(Arrays.asList("HOUSE_AD_XX-Large",
                "HOUSE_AD_X-Large", "HOUSE_AD_Large", "HOUSE_AD_Medium", "HOUSE_AD_Small")));
        assertEquals("http://ads.newsapp.example/image/house_Large_216x36.png",
                preferences.getString("HOUSE_AD_Large", null));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the image below must come from
        // the stored house ad; the 216-pixel width matches the Large house image URL checked
        // above.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final ImageView view = new ImageView(activity);
        new AdManager().fetchAdImage(new AdTagKey("news", "world"), IAd.LARGE, view, activity);
        await(() -> bitmapWidth(view) == 216);
    }
}
