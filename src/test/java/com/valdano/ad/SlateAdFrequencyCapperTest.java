/*
 * Walks SlateAdFrequencyCapper through a sequence of clips while advancing Robolectric's system
 * clock. It checks when displaySlateAd starts SlateAdDisplayActivity for a result and when it
 * holds the slate back. The caller's request code, 7, is passed through to each started activity.
 */
package com.valdano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.valdano.ad.ui.SlateAdDisplayActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valdano.ad")
public class SlateAdFrequencyCapperTest {

    @Test
    public void letsASlateThroughAsOftenAsItsRulesSay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The capper's state is reached through static calls, so it is reset first to make the
        // next clip count as the first.
        SlateAdFrequencyCapper.reset();

        // The first clip after a reset shows the slate, started for a result with request code 7.
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        assertEquals(SlateAdDisplayActivity.class.getName(), first.intent.getComponent().getClassName());
        assertEquals(7, first.requestCode);

        // clips 2 and 3: the third clip exceeds the minimum count, but 30 s have not passed
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        assertNull(shadow.getNextStartedActivityForResult());
        // Advancing 31 s takes the interval past 30 s, so with the count already exceeded the
        // fourth clip shows the slate.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);

        // the next clip is the second of the new interval; after 60 s any clip shows the slate
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        // One clip into the new interval is too few and too soon, so nothing starts.
        assertNull(shadow.getNextStartedActivityForResult());
        // 61 s passes the 60 s limit, so the slate shows without reaching the clip count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);

        // a reset makes the next clip a first one again
        SlateAdFrequencyCapper.reset();
        SlateAdFrequencyCapper.displaySlateAd(activity, 7);
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);
    }
}
