/*
 * Drives Twitter sign-in end to end against a stub Twitter server. startLogin opens
 * TwitterOAuthActivity, and the test fetches its sign-in URL as a browser would. The redirect
 * target goes to the page's WebViewClient, which finishes the page and starts the callback intent.
 * The tests then complete sign-in with TwitterCallbackActivity and check tweeting, refusal of a
 * duplicate status, a forged verifier and logout.
 */
package com.lanvenix.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private TwitterServer server;
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server and caller activity, and Twitter is initialized with
        // the callback URI from resources before any sign-in starts.
        server = TwitterServer.start();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        Twitter.initialize(caller, "key", "secret", caller.getString(R.string.twitter_uri));
    }

    /** startLogin opens the sign-in page; the test plays the browser, whose redirect reaches the callback. */
    private Intent signIn() throws Exception {
        Twitter.startLogin(caller);
        // The intent startLogin recorded on the caller is used to build the sign-in page.
        TwitterOAuthActivity page = Robolectric.buildActivity(TwitterOAuthActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The URL the WebView last loaded is fetched with redirects turned off, so the 302 and its
        // Location header can be inspected.
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        // Passing that Location to the page's WebViewClient plays the browser's navigation; the
        // client must claim the URL and finish the page, and the intent it then starts is the
        // callback.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, browser.getHeaderField("Location")));
        assertTrue(page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void signsInThenTweetsOnceAndIsRefusedADuplicate() throws Exception {
        Robolectric.buildActivity(TwitterCallbackActivity.class, signIn()).setup();
        assertTrue(Twitter.isConfigured(caller));
        assertEquals(TwitterServer.ACCOUNT_NAME, Twitter.getTwitterName(caller));

        // The nanoTime suffix keeps this status distinct from any other text the server holds.
        String status = "Reading the news " + System.nanoTime();
        assertTrue(Twitter.tweet(status, caller));
        assertTrue(server.tweets.contains(status));
        try {
            // Posting the identical text again must be refused with the duplicate-post message
            // from resources.
            Twitter.tweet(status, caller);
            fail("duplicate accepted");
        } catch (TwitterException e) {
            assertEquals(caller.getString(R.string.twitterDuplicatePost), e.getMessage());
        }
    }

    @Test
    public void aRefusedVerifierOrALogoutLeavesNoOneToTweetFor() throws Exception {
        Uri callback = signIn().getData();
        // The forged intent keeps the real oauth_token but replaces the verifier, so only the
        // verifier check can reject it.
        Intent forged = new Intent(Intent.ACTION_VIEW, callback.buildUpon().clearQuery()
                .appendQueryParameter("oauth_token", callback.getQueryParameter("oauth_token"))
                .appendQueryParameter("oauth_verifier", "forged").build());
        Robolectric.buildActivity(TwitterCallbackActivity.class, forged).setup();
        assertFalse(Twitter.isConfigured(caller));

        // A fresh sign-in succeeds first, so the refusal below is caused by logout and not by the
        // earlier forged attempt.
        Robolectric.buildActivity(TwitterCallbackActivity.class, signIn()).setup();
        Twitter.logout(caller);
        try {
            Twitter.tweet("After logout", caller);
            fail("tweeted without a login");
        } catch (TwitterException e) {
            assertEquals(caller.getString(R.string.twitterNotAuthorized), e.getMessage());
        }
    }
}
