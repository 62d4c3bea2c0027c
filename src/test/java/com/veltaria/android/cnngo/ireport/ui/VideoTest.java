package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.valdano.ad.ui.SlateAdDisplayActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVideoView;

/** A video story plays after its slate ad; a story's video plays in VideoPlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void storyVideoPlays() throws Exception {
        final CnnIReportFeaturedActivity featured = AppHost.tab(openIReport(), CnnIReportFeaturedActivity.class);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return position(featured, "600101") >= 0;
            }
        });
        ListView list = (ListView) featured.findViewById(android.R.id.list);
        int at = position(featured, "600101");
        list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        final CnnIReportContentActivity content = AppHost.follow(featured, CnnIReportContentActivity.class);
        final TextView indicator = (TextView) content.findViewById(R.id.story_content_navigation_indicator);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "VIDEO>".equals(indicator.getText().toString());
            }
        });
        indicator.performClick();

        VideoPlayerActivity player = AppHost.follow(content, VideoPlayerActivity.class);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals("http://cdn.example/ireport/600101.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The test plays the media player: the clip is ready, then it ends.
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The viewer looks away and back: the player, released at the pause, plays again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(player);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(player);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoStoryPlaysAfterTheSlate() throws Exception {
        openIReport();
        // No screen that the app shows lists a video story: they are in the headlines space, whose
        // HeadlineActivity hands over to the iReport tabs on every resume. The test loads that space's Video feed
        // as its list would and opens the story with the Intent that NewsFeedActivity's item click builds.
        FeedManager.getFeedSpace("headlines", Region.DOMESTIC).activate(2);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FeedManager.getStory("vid-2001", null) != null;
            }
        });
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra("articleId", "vid-2001").putExtra("feedSpace", "headlines").putExtra("feedIndex", 2)
                .putExtra("component", "Headlines");
        VideoPlaybackActivity playback = Robolectric.buildActivity(VideoPlaybackActivity.class, open).setup().get();

        // The slate covers the player, which pauses; on a phone, unbinding a connection never bound throws.
        final SlateAdDisplayActivity slate = AppHost.follow(playback, SlateAdDisplayActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        try {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(playback);
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);
        }
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return slate.isFinishing();
            }
        });
        shadowOf(playback).receiveResult(slate.getIntent(), shadowOf(slate).getResultCode(), null);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(playback);
        assertFalse(playback.isFinishing());

        ShadowVideoView video = shadowOf(playback.mVideoView);
        assertEquals("http://cdn.example/videos/big/video/us/2011/06/01/harbor-bridge_ios_440.mp4",
                video.getVideoPath());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** Home and its iReport menu item. */
    private static CnnIReportTabActivity openIReport() throws Exception {
        AppHost.startDevice();
        return AppHost.follow(AppHost.openIReport(), CnnIReportTabActivity.class);
    }

    /** The list position of the story, or -1. */
    private static int position(Activity feed, String id) {
        ListView list = (ListView) feed.findViewById(android.R.id.list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Story && id.equals(((Story) item).getUniqueId())) {
                return i;
            }
        }
        return -1;
    }
}
