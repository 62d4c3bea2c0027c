package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.evdenor.manager.EvdeNorManager;
import com.facebook.android.Facebook;
import com.lanvenix.facebook.SessionStore;
import com.valdano.sharing.SharingActivityTest;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookServer;
import stubs.PushServer;

/**
 * The settings screen, opened from the iReport screens' options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserSettingsTest.DeviceContext.class)
public class UserSettingsTest {

    /** The device takes an implicit service intent from an app that targets Android 2.2, as Android does. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceContext extends ShadowContextImpl {
        /**
         * The check is skipped below API 21, so starting an implicit service intent such as the
         * push unregister one does not throw here.
         */
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(service);
            }
        }
    }

    /** Taps the row of the preference with this key. */
    private static void tap(UserSettingsActivity settings, String key) {
        // Rows are matched by identity against the preference object and clicked with the position
        // as both position and id.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Without idling, the dialog or the state change that the click posts would not
                // exist yet for the next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static CharSequence summary(UserSettingsActivity settings, String key) {
        return settings.findPreference(key).getSummary();
    }

    @Test
    public void showsAndKeepsSettingsSwitchesPushAndSignsOut() throws Exception {
        AppHost.startDevice();
        final Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The Featured tab's options menu, as the menu key shows it: its settings item (no id of its own).
        Activity featured = AppHost.tab(IReportTabsTest.openTabs(), CnnIReportFeaturedActivity.class);
        // Opens the options panel as the menu key would, so getOptionsMenu holds the inflated
        // items; item 4 is settings.
        featured.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.NONE, 0);
        assertEquals(app.getString(R.string.menu_user_settings), shadowOf(featured).getOptionsMenu().getItem(4).getTitle());
        // The settings screen is built from the intent that the menu item started rather than
        // being opened directly.
        ActivityController<UserSettingsActivity> screen = Robolectric.buildActivity(UserSettingsActivity.class,
                shadowOf(featured).getNextStartedActivity()).setup();
        final UserSettingsActivity settings = screen.get();
        assertEquals(app.getString(R.string.settings_signed_out), summary(settings, "facebook_logout"));
        assertEquals(app.getString(R.string.settings_signed_out), summary(settings, "twitter_logout"));
        assertEquals("Fahrenheit", ((ListPreference) settings.findPreference("weather_units")).getEntry());

        // The refresh interval is the feeds' polling interval.
        tap(settings, "refresh_interval");
        // Picks the third interval entry; the assertion below expects 15 × 60 × 1000 = 900000 ms
        // from the feed model.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The polling interval is read through reflection on a static method, hence invoke(null).
        Method interval = CnnNewsFeed.class.getDeclaredMethod("getFeedPollingInterval");
        interval.setAccessible(true);
        assertEquals(15 * 60 * 1000L, interval.invoke(null));

        // Text size and zip code, kept where the app reads them.
        tap(settings, "text_size");
        // Picks the third text size entry; the rebuilt screen later shows it as "Large", stored as
        // "18".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Text size preference saved.", ShadowToast.getTextOfLatestToast());
        tap(settings, "location_zipcode");
        ((EditTextPreference) settings.findPreference("location_zipcode")).getEditText().setText("10001");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zip Code saved.", ShadowToast.getTextOfLatestToast());

        // Push on: the registration reaches the push stand-in.
        tap(settings, "push_preference");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new EvdeNorManager(app).isRegistered();
            }
        });
        PushServer push = PushServer.start();
        // Only the latest registration counts, since earlier tests may have registered too.
        assertEquals(app.getString(R.string.PushIOAPIKey), push.registrations.get(push.registrations.size() - 1).get("api_key"));

        // Facebook: signs in from its switch (the test plays the SDK's login screen), then out at the stand-in.
        FacebookServer facebook = FacebookServer.start();
        tap(settings, "facebook_logout");
        SharingActivityTest.facebookLogin(settings);
        AppHost.waitForIdle();
        assertEquals(app.getString(R.string.settings_signed_in), summary(settings, "facebook_logout"));
        Facebook session = new Facebook(SharingActivity.FACEBOOK_APP_ID);
        SessionStore.restore(session, app);
        String token = session.getAccessToken();
        assertTrue(facebook.isSignedIn(token));
        tap(settings, "facebook_logout");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.settings_facebook_signed_out).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(facebook.isSignedIn(token));
        assertEquals(app.getString(R.string.settings_signed_out), summary(settings, "facebook_logout"));

        // Twitter: signs in from its switch (the test plays the browser), then out.
        tap(settings, "twitter_logout");
        IReportSharingTest.signInToTwitter(settings);
        // The summary changes only when the screen resumes after the browser sign-in.
        screen.pause().resume();
        assertEquals(app.getString(R.string.settings_signed_in), summary(settings, "twitter_logout"));
        tap(settings, "twitter_logout");
        assertEquals(app.getString(R.string.settings_twitter_signed_out), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.settings_signed_out), summary(settings, "twitter_logout"));

        // Opened again, the screen shows what was kept; push off asks the push service to unregister.
        screen.pause().stop().destroy();
        UserSettingsActivity again = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertEquals("Large", ((ListPreference) again.findPreference("text_size")).getEntry());
        assertEquals("18", PreferenceManager.getDefaultSharedPreferences(app).getString("text_size", null));
        assertEquals("10001", ((EditTextPreference) again.findPreference("location_zipcode")).getText());
        assertTrue(((CheckBoxPreference) again.findPreference("push_preference")).isChecked());
        tap(again, "push_preference");
        // Unticking push starts the unregister service intent, which DeviceContext lets through.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
    }
}
