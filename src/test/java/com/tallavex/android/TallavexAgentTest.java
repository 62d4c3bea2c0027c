/*
 * Checks that TallavexAgent keeps events in its local database while the phone is roaming, and
 * posts them on a later postEvents once roaming ends. The session start and one page view give two
 * pending events. The stub server's received events and a count of unposted rows in the agent's
 * SQLite table show where they are after each step.
 */
package com.tallavex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TallavexServer;

@RunWith(RobolectricTestRunner.class)
public class TallavexAgentTest {

    @Test
    public void roamingWithoutWifiKeepsTheEventsUntilALaterPost() throws Exception {
        TallavexServer server = TallavexServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // A unique app key lets received count only this test's events among everything the stub
        // server has collected.
        String appKey = "roaming-" + System.nanoTime();
        TallavexAgent.onStartSession(context, appKey);
        TallavexAgent.onPageView("Home", "Latest", null);

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        TallavexAgent.postEvents();
        // While roaming, postEvents sends nothing and both events remain unposted.
        assertEquals(0, received(server, appKey));
        assertEquals(2, pendingEvents(context));

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(false);
        TallavexAgent.postEvents();
        // With roaming off, the same two events arrive and no row is left with eventPosted 0.
        assertEquals(2, received(server, appKey));
        assertEquals(0, pendingEvents(context));
    }

    private static int received(TallavexServer server, String appKey) throws Exception {
        int count = 0;
        for (JSONObject event : server.events) {
            if (appKey.equals(event.getString("applicationId"))) count++;
        }
        return count;
    }

    private static int pendingEvents(Context context) {
        // Opens the agent's database read-only by file path; the rows with eventPosted 0 are the
        // events still waiting to be sent.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("TallavexAnalytics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM InAppEvents_1 WHERE eventPosted = 0", null);
        } finally {
            db.close();
        }
    }
}
