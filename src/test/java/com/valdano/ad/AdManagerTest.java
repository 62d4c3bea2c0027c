/*
 * Exercises AdManager against a stub ad server. It covers fetching an ad image for a tag key and
 * size, the impression trackers recorded on the server, and falling back to a smaller size. It
 * also covers the screens that rich-media and expanded ads open, and how the geo lookup switches
 * the region and with it the ad tag URL parameters. Each fetch waits until its ImageView shows a
 * bitmap.
 */
package com.valdano.ad;

import static com.valdano.ad.AdTestSupport.await;
import static com.valdano.ad.AdTestSupport.bitmapWidth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.valdano.ad.activity.ExpandedStaticAdActivity;
import com.valdano.ad.activity.FullPageAdActivity;
import com.valdano.ad.url.AdTagGroup;
import com.valdano.ad.url.AdTagKey;
import com.valdano.ad.url.AdUrlBuilder;
import com.valdano.android.model.Region;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        // The region is set through a static call and persists, so each test resets it to
        // domestic; the first URL in the geo test depends on this.
        AdTagGroup.setCurrentRegionAdTags(Region.DOMESTIC);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ImageView fetch(String section, String size) throws InterruptedException {
        final ImageView view = new ImageView(activity);
        // fetchAdImage loads in the background; the view counts as ready once its drawable is a
        // bitmap of positive width.
        new AdManager().fetchAdImage(new AdTagKey("news", section), size, view, activity);
        await(() -> bitmapWidth(view) > 0);
        return view;
    }

    @Test
    public void fetchesTheAdOfTheTagKeyShowsItCountsItAndOpensItsPage() throws Exception {
        ImageView view = fetch("world", IAd.XX_LARGE);

        // 640 pixels is the width of the XX-Large image the stub serves for this section.
        assertEquals(640, bitmapWidth(view));
        await(() -> AdServer.trackerHits.contains("http://ads.newsapp.example/event.ng/banner/XX-Large/impression"));
        // A click on this banner starts FullPageAdActivity with the ad's click URL as an extra.
        view.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPageAdActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://ads.newsapp.example/click.ng/banner", page.getStringExtra(FullPageAdActivity.URL_TAG));
    }

    @Test
    public void aSizeTheAdLacksFallsBackToTheNextSmallerOne() throws Exception {
        // This section has no X-Large image, so the fetch falls back to a smaller size, here a
        // 168-pixel Medium image.
        assertEquals(168, bitmapWidth(fetch("small", IAd.X_LARGE)));
        // The impression is counted for the size shown.
        await(() -> AdServer.trackerHits.contains("http://ads.newsapp.example/event.ng/small/Medium/impression"));
    }

    @Test
    public void richMediaAndExpandedAdsOpenTheirOwnScreens() throws Exception {
        // Rich-media ads pass their inline HTML to FullPageAdActivity, while expanded ads open
        // ExpandedStaticAdActivity with the large image URL and record an expand impression.
        fetch("rich", IAd.XX_LARGE).performClick();
        Intent rich = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPageAdActivity.class.getName(), rich.getComponent().getClassName());
        assertTrue(rich.getStringExtra(FullPageAdActivity.INLINE_HTML).contains("<p>Rich media ad</p>"));

        fetch("expanded", IAd.XX_LARGE).performClick();
        Intent expanded = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedStaticAdActivity.class.getName(), expanded.getComponent().getClassName());
        assertEquals("http://ads.newsapp.example/image/expanded_expanded_320x480.png",
                expanded.getStringExtra(AdManager.EXPANDED_STATIC_TAG));
        await(() -> AdServer.trackerHits.contains(
                "http://ads.newsapp.example/event.ng/expanded/XX-Large/expand_impression"));
    }

    @Test
    public void theGeoCookieChoosesTheRegionAndItsAdTags() throws Exception {
        AdUrlBuilder builder = new AdUrlBuilder("http://ads.newsapp.example/html.ng");
        assertEquals("http://ads.newsapp.example/html.ng/site=cnn&cnn_position=mobile_app_top"
                + "&cnn_pagetype=android_phone&cnn_rollup=news&page.allowcompete=yes",
                builder.createUrl(AdTagGroup.buildBannerAdQueryParameters(new AdTagKey("news"), activity)));
        try {
            // The stub server answers the geo lookup with this country; the finally block restores
            // usa so later tests see the default answer.
            AdServer.country = "gbr";
            new AdManager.FetchAdRegionTask(activity).execute();
            // The task writes adRegionKey to default preferences when done, so its presence marks
            // completion.
            await(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("adRegionKey"));
        } finally {
            AdServer.country = "usa";
        }
        assertEquals("INTERNATIONAL", PreferenceManager.getDefaultSharedPreferences(activity).getString("adRegionKey", null));
        // With the INTERNATIONAL region the same builder uses the cnni site and its prefixed keys,
        // and the space in the section name is encoded as a plus sign.
        assertEquals("http://ads.newsapp.example/html.ng/site=cnni&cnni_position=mobile_app_slate"
                + "&cnni_pagetype=android_phone&cnni_rollup=video&cnni_section=top+stories&page.allowcompete=yes",
                builder.createUrl(AdTagGroup.buildSlateAdQueryParameters(new AdTagKey("video", "top stories"), activity)));
    }
}
