/*
 * Turns the story named by the intent's "articleId" extra into a video URL, passes it to
 * prepareVideo from the base class, and reports playback starts and stops through TallavexHelper.
 * onCreate finds the feed space and feed from the "feedSpace" and "feedIndex" extras. setUp then
 * loads the story and installs a completion listener. Every report reads story and feed, so these
 * callbacks rely on setUp having found a story and onCreate having found a feed. videoViewDidStart
 * and videoViewDidPause share mPlayTracked so that starts and stops are reported in pairs.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.model.CnnIReport;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.text.SimpleDateFormat;

/**
 * Plays a story's video and reports each start and stop through TallavexHelper, tagged with the story
 * headline, the "component" extra and the feed name.
 */
public class VideoPlaybackActivity extends BaseVideoPlaybackActivity {
    private static final String TAG                  = CnnLog.getTag(VideoPlaybackActivity.class);
    private static final String VIDEOBASEURL         = "http://cdn.example/videos/big";
    private static final String HIGHBANDWIDTH        = "_ios_840.mp4";
    private static final String LOWBANDWIDTH         = "_ios_440.mp4";

    private static final SimpleDateFormat DATE_FORMAT;
    static {
        DATE_FORMAT = new SimpleDateFormat("MMMMM d, yyyy h:mm aaa");
    }

    private Story story;
    /**
     * True from a reported start until its matching stop. Repeated start or pause callbacks
     * therefore produce one report each, not several.
     */
    private boolean mPlayTracked;

    private CnnNewsFeed feed;
    private FeedSpace feedSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The region comes from the user's current profile, so this is the feed space for the
        // active region. The "feedIndex" extra must be a valid index into its feeds() array.
        feedSpace = FeedManager.getFeedSpace(intent.getExtras().getString("feedSpace"), UserProfile.sharedInstance().getCurrentRegion());
        feed = feedSpace.feeds()[intent.getExtras().getInt("feedIndex")];
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void setUp() {
        Intent intent = getIntent();
        if (intent != null) {
            // If no story matches the id, or the story has no video URL, mVideoUrl stays unset and
            // prepareVideo is not called. Only a warning is logged.
            story = FeedManager.getStory(intent.getExtras().getString("articleId"), null);
            if (story != null) {
                String url = story.getVideoUrl();
                if (url != null) {
                    Log.d(TAG, "Got story with body : " + url);
                    // IREPORT and live videos play the URL as given. Other stories give a path on the
                    // video server and get the low-bandwidth suffix, so "/clip" becomes
                    // VIDEOBASEURL + "/clip_ios_440.mp4".
                    if(story.getArticleType().equals(CnnIReport.ARTICLE_TYPE) || story.isLiveVideo()) {
                        mVideoUrl = url;
                    } else {
                        mVideoUrl = new StringBuilder(VIDEOBASEURL).append(url).append(LOWBANDWIDTH).toString();
                    }
                    Log.d(TAG, "Video URL is " + mVideoUrl);
                    prepareVideo(mVideoUrl);
                } else {
                    Log.w(TAG, "Got story but no body.");
                }
            } else {
                Log.w(TAG, "Failed to get story from intent");
            }
        }

        // This listener is installed whether or not a video was prepared. It does not check
        // mPlayTracked, so the end of the video always reports a stop of the matching kind, live
        // or on demand, and then closes the activity.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (story.isLiveVideo()) {
                    TallavexHelper.onLiveVideoStop(null, story.getHeadline(), getIntent().getExtras().getString("component"), feed.getName());
                }
                else {
                    TallavexHelper.onDemandVideoStop(null, story.getHeadline(), getIntent().getExtras().getString("component"), feed.getName());
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FeedManager.deactivate(true);
    }

    @Override
    public void videoViewDidPause() {
        // A stop is reported only after a tracked start, so two pauses in a row give a single
        // report.
        if (mPlayTracked) {
            mPlayTracked = false;

            if (story.isLiveVideo()) {
                TallavexHelper.onLiveVideoStop(null, story.getHeadline(), getIntent().getExtras().getString("component"), feed.getName());
            }
            else {
                TallavexHelper.onDemandVideoStop(null, story.getHeadline(), getIntent().getExtras().getString("component"), feed.getName());
            }
        }
    }

    @Override
    public void videoViewDidStart() {
        // A start is reported on the first start and again on each resume after a reported pause.
        // Each of these starts is tagged as live or on-demand by story.isLiveVideo().
        if (!mPlayTracked) {
            mPlayTracked = true;

            if (story.isLiveVideo()) {
                TallavexHelper.onLiveVideoStart(null, story.getHeadline(), getIntent().getExtras().getString("component"), feed.getName());
            }
            else {
                TallavexHelper.onDemandVideoStart(null, story.getHeadline(), getIntent().getExtras().getString("component"), feed.getName());
            }
        }
    }
}
