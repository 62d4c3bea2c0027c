/*
 * Starts SlateAdDisplayActivity for the video rollup and top stories section against the stub ad
 * server. It checks that the activity shows the 800-pixel slate and a countdown, then finishes
 * with RESULT_OK. Pressing the quit button instead makes it finish with RESULT_CANCELED.
 */
package com.valdano.ad.ui;

import static com.valdano.ad.AdTestSupport.await;
import static com.valdano.ad.AdTestSupport.bitmapWidth;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdano.ad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SlateAdDisplayActivityTest {

    private SlateAdDisplayActivity start() throws Exception {
        AdServer.start();
        // As on the device, where an app that targets API 8 gets a pooled AsyncTask executor
        // (ActivityThread sets it), the slate loads while the countdown runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The extras name the rollup and section whose slate the activity requests.
        Intent intent = new Intent().putExtra("adRollup", "video").putExtra("adSection", "top_stories");
        return Robolectric.buildActivity(SlateAdDisplayActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSlateWithItsCountdownThenReturnsOk() throws Exception {
        final SlateAdDisplayActivity activity = start();
        final ImageView slate = (ImageView) activity.findViewById(R.id.ad_slate_image_view);
        final TextView countdown = (TextView) activity.findViewById(R.id.countdown);

        await(() -> bitmapWidth(slate) == 800);
        // The three-second text is seen while the countdown runs; the activity then finishes on
        // its own, with no user action.
        await(() -> countdown.getText().toString().equals("Video will show in 3 seconds."));
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void quittingTheSlateReturnsCanceled() throws Exception {
        final SlateAdDisplayActivity activity = start();

        // Pressing quit before the countdown ends finishes the activity early with a canceled
        // result.
        activity.findViewById(R.id.quitSlateAdButton).performClick();
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
