/*
 * Opens the reader from a Home tile and uses its share list with three targets: mail, Facebook and
 * Twitter. For mail, a send app is registered so a chooser is started, and BitlyServer expands the
 * short link in the mail text back to the story's link. For Facebook and Twitter, shareTo() takes
 * the started ShareActivity Intent and builds the screen. The test then signs in, pauses and
 * resumes the screen, posts, and checks what FacebookServer or TwitterServer received. Both posts
 * must carry the short link taken in the mail step, so the three steps must run in this order.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvenix.twitter.TwitterCallbackActivity;
import com.lanvenix.twitter.TwitterOAuthActivity;
import com.valdano.sharing.SharingActivityTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BitlyServer;
import stubs.FacebookServer;
import stubs.TwitterServer;

/** The reader's share list mails a story with its short link, and posts it to Facebook and Twitter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = SharingActivityTest.DevicePackageManager.class)
public class ShareTest {
    private static final String STORY = "Cherry blossom spots away from the crowds";
    private static final String LINK = "http://www.cnngo.com/tokyo/play/1027";

    @Test
    public void theShareListMailsAStoryAndPostsItToFacebookAndTwitter() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        // A tap at x 240, y 80 picks the gallery's second tile, which holds this story.
        AppHost.tap(home.findViewById(R.id.gallery), 240, 80);
        StoriesActivity stories = AppHost.follow(home, StoriesActivity.class);
        AppHost.waitForIdle();

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers an app for plain-text ACTION_SEND, so the device has a handler to offer. Only
        // its package and class names are given.
        shadowOf(stories.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        share(stories, 0);
        // peek leaves the Intent in the queue, so the get below still returns it.
        AppHost.waitFor(() -> shadowOf(stories).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(stories).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("CNNGo - " + STORY, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        String shortLink = text.substring(text.indexOf("http://bit.ly/")).split("\\s")[0];
        assertEquals(LINK, BitlyServer.expand(shortLink));

        FacebookServer facebook = FacebookServer.start();
        ActivityController<ShareActivity> controller = shareTo(stories, 1);
        ShareActivity post = controller.get();
        SharingActivityTest.facebookLogin(post);
        // Pause and resume after login. The null check below shows the screen then starts nothing
        // further.
        controller.pause().resume();
        AppHost.waitForIdle();
        assertNull(shadowOf(post).getNextStartedActivity());
        assertEquals(STORY, ((TextView) post.findViewById(R.id.facebook_title)).getText().toString());
        ((EditText) post.findViewById(R.id.facebook_comment)).setText("Worth the trip");
        post.findViewById(R.id.right_btn).performClick();
        // The screen finishes once the post is done, so the server is read only after that.
        AppHost.waitFor(() -> post.isFinishing());
        Map<String, String> sent = facebook.posts.get(facebook.posts.size() - 1);
        assertEquals("Worth the trip", sent.get("message"));
        assertEquals(STORY, sent.get("name"));
        // The posted link is the same short link that went out in the mail.
        assertEquals(shortLink, sent.get("link"));

        TwitterServer twitter = TwitterServer.start();
        controller = shareTo(stories, 2);
        ShareActivity tweet = controller.get();
        signInToTwitter(tweet);
        controller.pause().resume();
        AppHost.waitForIdle();
        // Twitter's screen shows the same short link.
        assertEquals(shortLink, ((TextView) tweet.findViewById(R.id.twitter_link)).getText().toString());
        tweet.findViewById(R.id.right_btn).performClick();
        AppHost.waitFor(() -> tweet.isFinishing());
        // The tweet text is the story title, one space, and the short link.
        assertTrue(twitter.tweets.contains(STORY + " " + shortLink));
    }

    /** Taps the reader's share button and the list's entry at position. */
    private static void share(StoriesActivity stories, int position) {
        stories.findViewById(R.id.share_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        // Runs the looper so the chosen entry takes effect before the caller checks for a started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shares to the list's entry at position, which starts ShareActivity. */
    private static ActivityController<ShareActivity> shareTo(StoriesActivity stories, int position) {
        share(stories, position);
        Intent started = shadowOf(stories).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the screen is built from
        // the captured Intent.
        return Robolectric.buildActivity(ShareActivity.class, started).setup();
    }

    /** Plays the browser on Twitter's sign-in page, whose redirect reaches the app's callback. */
    private static void signInToTwitter(Activity share) throws Exception {
        TwitterOAuthActivity page = Robolectric.buildActivity(TwitterOAuthActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the reply's Location header holds the address the sign-in
        // page redirects to.
        browser.setInstanceFollowRedirects(false);
        // Hands that address to the page's WebViewClient as a browser would. That starts the
        // callback activity built next.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, browser.getHeaderField("Location"));
        Robolectric.buildActivity(TwitterCallbackActivity.class, shadowOf(page).getNextStartedActivity()).setup();
    }
}
