/*
 * Drives the sharing chooser and the sharing screen under Robolectric against local Facebook and
 * Twitter test servers. Each test opens the chooser from a blank caller activity through choose,
 * which clicks a list position and returns the Intent that the click started. Positions 0, 1 and 2
 * lead to Facebook, Twitter and email. facebookLogin finishes the SDK's login by handing the
 * server's redirect to the web dialog's client, then delivers the login's result back, so the
 * sharing screen resumes signed in. The class-wide shadow makes queryIntentActivityOptions return
 * the registered resolve infos instead of null.
 */
package com.valdano.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.android.Facebook;
import com.lanvenix.facebook.SessionStore;
import com.lanvenix.twitter.TwitterOAuthActivity;
import com.valdano.ad.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookServer;
import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingActivityTest.DevicePackageManager.class)
public class SharingActivityTest {
    /**
     * The same link goes into the tweet, the email body and the Facebook "link" parameter, so each
     * share path can be checked against it.
     */
    private static final String LINK = "http://www.cnngo.com/story/1";

    /** The story to share, as the app hands it in. */
    static final class Story implements ShareObject {
        public String getTwitterMessage() { return "A story " + LINK; }
        public String getDefaultFacebookMessage() { return "Worth a read"; }
        public String getEmailSubject() { return "A story"; }
        public String getEmailBody() { return LINK; }
        public Bundle getFacebookParameters() {
            Bundle parameters = new Bundle();
            parameters.putString("link", LINK);
            return parameters;
        }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel dest, int flags) { }
    }

    /** The device's package manager answers queryIntentActivityOptions as a phone does (Robolectric gives null). */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class DevicePackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
            // Delegates to queryIntentActivities, so a ResolveInfo added with
            // addResolveInfoForIntent is returned; caller and specifics are ignored.
            return queryIntentActivities(intent, flags);
        }
    }

    private Activity caller;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the caller can show the chooser dialog and
        // record the activities it starts.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Picks an entry of the sharing chooser; returns what it started. */
    private Intent choose(int position) {
        ShareUtil.showSharingChooser(caller, new Story());
        // Clicks the latest alert dialog, so the chooser must be the last dialog shown; position
        // indexes its list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        // getNextStartedActivity consumes the recorded Intent and gives null if the click started
        // nothing.
        return shadowOf(caller).getNextStartedActivity();
    }

    /**
     * Plays the system for the SDK's login screen that {@code caller} started: builds it, its web dialog loads the
     * stand-in's login page, whose redirect a phone's web view hands to the dialog's client; the login's result goes
     * back to the caller.
     */
    public static void facebookLogin(Activity caller) throws Exception {
        // This Intent is also the request that receiveResult matches at the end, so it is kept.
        Intent started = shadowOf(caller).getNextStartedActivity();
        // A phone grants the manifest's INTERNET permission at install.
        shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started);
        // Set before setup so that the login screen has a calling activity to return its result
        // to.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        LoginActivity login = controller.setup().get();
        // The dialog's WebView is nested in its decor view, so webView searches the whole tree.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        HttpURLConnection server = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // With redirects not followed, the Location header holds the redirect target, which a
        // device's web view would pass to the client below.
        server.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getHeaderField("Location"));
        // Runs the work that the client posted to the main thread, so the login can finish before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        // Delivers the login's result code and data to the caller's onActivityResult, as the
        // system would after the login finishes.
        shadowOf(caller).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /**
     * Depth-first: children are searched before the view itself, the first WebView found wins, and
     * null means none. A plain View skips the loop.
     */
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before every pause and gives up silently after 10000 ms, leaving
        // the test's assertions to fail.
        for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Results from background tasks reach the activity through the main looper, so it is
            // idled between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void facebookLoginPostAndLogout() throws Exception {
        FacebookServer server = FacebookServer.start();
        // Position 0 is the Facebook entry; its Intent builds the sharing screen, which starts the
        // SDK login.
        final SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, choose(0)).setup().get();
        facebookLogin(sharing);
        // Lets the sharing screen handle the login result and fill in the account name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FacebookServer.ACCOUNT_NAME, ((TextView) sharing.findViewById(R.id.sharingLoginUser)).getText().toString());
        // The message box starts with Story's default Facebook message.
        assertEquals("Worth a read", ((EditText) sharing.findViewById(R.id.sharingMessage)).getText().toString());

        ((EditText) sharing.findViewById(R.id.sharingMessage)).setText("Worth a read, really");
        sharing.findViewById(R.id.sharingPostButton).performClick();
        // The post runs off the main thread; the screen finishing marks that it is done.
        waitFor(new Callable<Boolean>() { public Boolean call() { return sharing.isFinishing(); } });
        // The newest post recorded by the server is the one just made.
        Map<String, String> post = server.posts.get(server.posts.size() - 1);
        assertEquals("Worth a read, really", post.get("message"));
        // The link comes from Story.getFacebookParameters, not from the message text.
        assertEquals(LINK, post.get("link"));
        assertEquals(sharing.getString(R.string.sharingPostSuccessful), ShadowToast.getTextOfLatestToast());

        final Facebook facebook = new Facebook(sharing.getString(R.string.facebook_app_id));
        // A new Facebook object restored from SessionStore proves that the login saved a session
        // for this app id.
        assertTrue(SessionStore.restore(facebook, sharing));
        String token = facebook.getAccessToken();
        new FacebookLogoutTask(sharing, facebook).execute();
        // Waits until no stored session can be restored; any app id serves for this check.
        waitFor(new Callable<Boolean>() { public Boolean call() { return !SessionStore.restore(new Facebook("id"), sharing); } });
        assertFalse(SessionStore.restore(facebook, sharing));
        // The token read before logout must also be signed out on the server, not only cleared
        // locally.
        assertFalse(server.isSignedIn(token));
    }

    @Test
    public void anExpiredFacebookSessionAsksForALoginAndACancelledLoginClosesTheScreen() throws Exception {
        Facebook expired = new Facebook(caller.getString(R.string.facebook_app_id));
        expired.setAccessToken("token-expired");
        // An expiry 1000 ms in the past makes the saved session expired.
        expired.setAccessExpires(System.currentTimeMillis() - 1000);
        SessionStore.save(expired, caller);

        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, choose(0)).setup().get();
        // Instead of showing the form, the sharing screen starts the SDK's login.
        Intent login = shadowOf(sharing).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(sharing).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sharing.isFinishing());
        // The cancelled login is passed on as the sharing screen's own result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sharing).getResultCode());
    }

    @Test
    public void theChooserSignsInToTwitterAndMailsForEmail() throws Exception {
        TwitterServer.start();
        // Position 1 is the Twitter entry; it starts the sharing screen with the TWITTER share
        // type in its extras.
        Intent share = choose(1);
        assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareType.TWITTER.name(), share.getStringExtra(SharingActivity.SHARE_TYPE_KEY));
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, share).setup().get();
        // The sharing screen first starts the OAuth sign-in activity.
        Intent signIn = shadowOf(sharing).getNextStartedActivity();
        assertEquals(TwitterOAuthActivity.class.getName(), signIn.getComponent().getClassName());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a mail app for a send Intent of type message/rfc822, so the package manager
        // has an activity to offer for email.
        shadowOf(caller.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        Intent mail = choose(2);
        // The email entry starts a system chooser that wraps the send Intent, held in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A story", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the sharingEmailMsg string, a newline, the subject, a newline, then Story's
        // email body.
        assertEquals(caller.getString(R.string.sharingEmailMsg) + "\nA story\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
