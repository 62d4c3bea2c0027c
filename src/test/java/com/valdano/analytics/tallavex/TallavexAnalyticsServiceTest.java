/*
 * Checks that analytics calls made while the service runs are stored as unposted rows in a local
 * SQLite table, and that they reach the test server after the service is destroyed. The test
 * creates the service and makes four agent calls, then counts unposted rows with pendingEvents. It
 * then destroys the service and polls the server's events for this device's user id until six have
 * arrived and no unposted rows remain, or until ten seconds pass.
 */
package com.valdano.analytics.tallavex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;


import com.tallavex.android.TallavexAgent;
import com.valdano.ad.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.TallavexServer;

@RunWith(RobolectricTestRunner.class)
public class TallavexAnalyticsServiceTest {

    @Test
    public void recordsTheSessionAndItsEventsThenUploadsThemWhenTheServiceStops() throws Exception {
        TallavexServer server = TallavexServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Only create() is run, so the service is live during the agent calls. Four calls leave
        // five unposted rows; the extra row is the session start that heads the expected upload
        // list.
        ServiceController<TallavexAnalyticsService> service = Robolectric.buildService(TallavexAnalyticsService.class).create();
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("bgo_section", "ireport_Featured");
        TallavexAgent.onEvent("Share_Click", "Story", "Button Click", params);
        TallavexAgent.onPageView("Featured", "Story", params);
        TallavexAgent.onDemandVideoStart("Featured", "Clip", null);
        TallavexAgent.onDemandVideoStop("Featured", "Clip", null);
        assertEquals(5, pendingEvents(context));

        // The expected list ends with BGO_APP_SESSION_END, so destroying the service must add that
        // sixth event and send the rows.
        service.destroy();
        // The server can hold events from other runs, so only events that carry this device's
        // stored user id are counted.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("tallavex_user_id", null);
        List<String> received = new ArrayList<String>();
        // Polls every 50 ms for up to 10000 ms, while fewer than six events have arrived or any
        // row is still unposted. On time-out the loop just ends, and the assertions below report
        // what was seen.
        for (long end = System.currentTimeMillis() + 10000; (received.size() < 6 || pendingEvents(context) > 0) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Each pass rescans the server's whole list, so the previous pass's names are dropped
            // first to avoid duplicates.
            received.clear();
            for (JSONObject event : server.events) {
                if (userId.equals(event.getString("userId"))) {
                    assertEquals(context.getString(R.string.tallavex_app_key), event.getString("applicationId"));
                    received.add(event.getString("eventName"));
                }
            }
        }
        // Order matters: the names are compared in the order the server received them.
        assertEquals(Arrays.asList("BGO_APP_SESSION_START", "Share_Click", "BGO_APP_PAGEVIEW",
                "BGO_APP_VIDEO_ONDEMAND_START", "BGO_APP_VIDEO_ONDEMAND_STOP", "BGO_APP_SESSION_END"), received);
        assertEquals(0, pendingEvents(context));
    }

    static int pendingEvents(Context context) {
        // Opened read-only and closed in the finally block on every call, so counting leaves no
        // extra handle open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("TallavexAnalytics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // A row counts as pending while its eventPosted column is 0, so 0 here means every
            // recorded event was marked posted.
            return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM InAppEvents_1 WHERE eventPosted = 0", null);
        } finally {
            db.close();
        }
    }
}
