/*
 * Drives the sharing of an iReport story from app launch onward. openReport walks to the first
 * Featured report. The single test then mails the story through a registered mail app, posts it to
 * Facebook and tweets it, against servers started by FacebookServer.start() and
 * TwitterServer.start(). The class-level Config installs SharingActivityTest.DevicePackageManager
 * as a shadow. Checks read back what each server recorded, the latest toast and the screens'
 * result codes. signInToTwitter is package-private, so other tests in this package can call it.
 */
package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.lanvenix.twitter.TwitterCallbackActivity;
import com.lanvenix.twitter.TwitterOAuthActivity;
import com.valdano.sharing.SharingActivityTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookServer;
import stubs.TwitterServer;

/**
 * The ireport sharing screen, from the start: the iReport menu item, the Featured tab, a report and its share
 * button. The app mails a story from there; it posts to Facebook and Twitter through
 * SharingActivity.startSharingActivity, which the test calls for the story on that screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingActivityTest.DevicePackageManager.class)
public class IReportSharingTest {

    /** Launches the app and opens the first report of the iReport Featured tab. */
    private static CnnIReportContentActivity openReport() throws Exception {
        // AppHost.follow goes from the activity that openIReport returned to the tab activity it
        // started.
        CnnIReportTabActivity tabs = AppHost.follow(AppHost.openIReport(), CnnIReportTabActivity.class);
        Activity featured = AppHost.tab(tabs, CnnIReportFeaturedActivity.class);
        final ListView list = (ListView) featured.findViewById(android.R.id.list);
        // Waits for an adapter with at least one row, because the click below needs a laid-out
        // child 0.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // Clicks position 0 with id 0, using the first visible row view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CnnIReportContentActivity content = AppHost.follow(featured, CnnIReportContentActivity.class);
        // Lets the content screen finish its work before the caller reads content.story.
        AppHost.waitForIdle();
        return content;
    }

    /** Plays the browser on the Twitter sign-in page that {@code from} opened; the callback stores the login. */
    static void signInToTwitter(Activity from) throws Exception {
        TwitterOAuthActivity page = AppHost.follow(from, TwitterOAuthActivity.class);
        // Takes the WebView to be the first child of android.R.id.content, so it depends on how
        // the OAuth screen lays out its content view.
        WebView browser = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Fetches the page the WebView last loaded, with redirects turned off, so that the sign-in
        // response's Location header can be read and not followed.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(browser).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        // Handing the redirect target to the page's WebViewClient plays a browser navigation,
        // which is how the sign-in page gets to the callback URL.
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, signIn.getHeaderField("Location"));
        AppHost.follow(page, TwitterCallbackActivity.class);
    }

    @Test
    public void mailsAStoryAndPostsItToFacebookAndTwitter() throws Exception {
        AppHost.startDevice();
        final CnnIReportContentActivity content = openReport();
        Story story = content.story;

        // E-mail: the share button's first entry hands the story to the phone's mail app.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(content.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        ArrayList<View> share = new ArrayList<View>();
        // Finds the share button by its content description and not by its text; the first match
        // is clicked.
        content.getWindow().getDecorView().findViewsWithText(share, content.getString(R.string.action_btn_share),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started intent carries the actual ACTION_SEND intent under EXTRA_INTENT, and the
        // subject and body are read from that.
        Intent send = shadowOf(content).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(story.getHeadline(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must start with sharingEmailMsg, a space, the headline, a space and a bit.ly
        // link; the rest of the link is not checked.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith(
                content.getString(R.string.sharingEmailMsg) + " " + story.getHeadline() + " http://bit.ly/"));

        // Facebook: the SDK's login screen signs in at the stand-in, then the post goes to the feed.
        FacebookServer facebook = FacebookServer.start();
        SharingActivity.startSharingActivity(content, story, SharingActivity.SHARE_TYPE_FACEBOOK);
        final SharingActivity toFacebook = AppHost.follow(content, SharingActivity.class);
        SharingActivityTest.facebookLogin(toFacebook);
        AppHost.waitForIdle();
        // After facebookLogin, the login label shows the server's account name.
        assertEquals(FacebookServer.ACCOUNT_NAME,
                ((TextView) toFacebook.findViewById(R.id.sharingLoginUser)).getText().toString());
        ((EditText) toFacebook.findViewById(R.id.sharingMessage)).setText("Seen from the bridge");
        // The reader looks away and back before posting: the typed message stays.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(toFacebook);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(toFacebook);
        toFacebook.findViewById(R.id.sharingPostButton).performClick();
        // The activity finishes once the post is done, so the checks below wait for that.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toFacebook.isFinishing();
            }
        });
        // The last recorded post is the one just made.
        Map<String, String> post = facebook.posts.get(facebook.posts.size() - 1);
        assertEquals("Seen from the bridge", post.get("message"));
        // The post's picture is the story's hero image URL.
        assertEquals(story.getHeroImageUrl(), post.get("picture"));
        assertEquals(content.getString(R.string.sharingPostSuccessful), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(toFacebook).getResultCode());

        // Twitter: the sign-in page (the test plays the browser), then the tweet the screen wrote.
        TwitterServer twitter = TwitterServer.start();
        SharingActivity.startSharingActivity(content, story, SharingActivity.SHARE_TYPE_TWITTER);
        // buildActivity with the next started intent returns a controller, so the test can drive
        // pause and resume after sign-in; setup runs create, start and resume.
        ActivityController<SharingActivity> toTwitter = Robolectric.buildActivity(SharingActivity.class,
                shadowOf(content).getNextStartedActivity()).setup();
        signInToTwitter(toTwitter.get());
        // The account name is checked only after this pause and resume, which follow the callback
        // storing the login.
        final SharingActivity sharing = toTwitter.pause().resume().get();
        assertEquals(TwitterServer.ACCOUNT_NAME,
                ((TextView) sharing.findViewById(R.id.sharingLoginUser)).getText().toString());
        String tweet = ((EditText) sharing.findViewById(R.id.sharingMessage)).getText().toString();
        // The screen prefills the tweet, which ends with the headline and " (from @cnn)"; the
        // start of the tweet is not checked.
        assertTrue(tweet.endsWith(story.getHeadline() + " (from @cnn)"));
        sharing.findViewById(R.id.sharingPostButton).performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sharing.isFinishing();
            }
        });
        // The server received exactly the prefilled text.
        assertEquals(tweet, twitter.tweets.get(twitter.tweets.size() - 1));
        assertEquals(content.getString(R.string.sharingPostSuccessful), ShadowToast.getTextOfLatestToast());
    }
}
