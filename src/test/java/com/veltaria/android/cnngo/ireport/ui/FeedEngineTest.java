/*
 * Tests the iReport feed engine through the tab screens. Each test starts a device with AppHost
 * and opens the tabs with IReportTabsTest's helpers. It then removes reports from the JSONArray
 * that IReportServer.start() returns and puts them back in a finally block, so later tests see the
 * whole set again. The first test checks that a feed shown again within its refresh interval keeps
 * its rows. The second makes loads fail, first with no active network and then with no
 * assignments, and checks that the error dialog's positive button loads the feed again.
 */
package com.veltaria.android.cnngo.ireport.ui;

import static com.veltaria.android.cnngo.ireport.ui.IReportTabsTest.headline;
import static com.veltaria.android.cnngo.ireport.ui.IReportTabsTest.list;
import static com.veltaria.android.cnngo.ireport.ui.IReportTabsTest.openTabs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.FeedManager;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.IReportServer;

/** The feed engine loads the feeds of feeds.json, keeps them for the refresh interval, and reports failures. */
@RunWith(RobolectricTestRunner.class)
public class FeedEngineTest {

    /** A new process: the feed engine, kept in statics that outlive a test here, starts afresh. */
    @Before
    public void newProcess() throws Exception {
        // getDeclaredMethod reaches the private method, and invoke with a null receiver works only
        // because stop is static; feed state kept in statics from earlier tests is dropped before
        // each test.
        Method stop = FeedManager.class.getDeclaredMethod("stop");
        stop.setAccessible(true);
        stop.invoke(null);
    }

    @Test
    public void aFeedIsServedFromTheCacheWithinTheRefreshInterval() throws Exception {
        AppHost.startDevice();
        // The test relies on changes to this array showing in what the server returns, which is
        // why every removal below is undone in a finally block.
        JSONArray held = IReportServer.start().reports;
        CnnIReportTabActivity tabs = openTabs();
        ListView featured = list(AppHost.tab(tabs, CnnIReportFeaturedActivity.class));
        assertEquals("First cars on the harbor bridge", headline(featured, 1));
        // With report 600102 gone, a fresh fetch would serve a different list, so row 1 keeping
        // the same headline after the tab switch means the feed came from the cache.
        Object bridge = takeAway(held, "600102");
        try {
            tabs.findViewById(R.id.btn_assignments).performClick();
            // Waiting for the Assignments rows makes sure the switch has finished before Featured
            // is shown again.
            list(AppHost.tab(tabs, CnnIReportAssignmentsActivity.class));
            tabs.findViewById(R.id.btn_features).performClick();
            featured = list(AppHost.tab(tabs, CnnIReportFeaturedActivity.class));
            assertEquals("First cars on the harbor bridge", headline(featured, 1));
        } finally {
            // JSONArray.put appends, so the restored report ends up at the end of the array and no
            // longer at its old index.
            held.put(bridge);
        }
    }

    @Test
    public void aFailedFeedShowsItsDialogAndRetryLoadsIt() throws Exception {
        AppHost.startDevice();
        CnnIReportTabActivity tabs = openTabs();
        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the Featured load fails; the NetworkInfo saved just above is
        // restored before the retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CnnIReportFeaturedActivity featured = AppHost.tab(tabs, CnnIReportFeaturedActivity.class);
        AlertDialog dialog = dialog(R.string.no_network_error_msg);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The positive button is the retry, and the network is back by now, so row 0 fills in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Storm clouds over the bay", headline(list(featured), 0));

        // The stand-in holds no assignment: its feed is not found.
        JSONArray held = IReportServer.start().reports;
        Object skyline = takeAway(held, "600201");
        Object quake = takeAway(held, "600202");
        CnnIReportAssignmentsActivity assignments;
        try {
            tabs.findViewById(R.id.btn_assignments).performClick();
            assignments = AppHost.tab(tabs, CnnIReportAssignmentsActivity.class);
            dialog = dialog(R.string.no_data_error_msg);
        } finally {
            // put returns the array, so the calls chain. Both assignments are restored before the
            // retry click below, so the retry finds them.
            held.put(skyline).put(quake);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Show us your city's skyline", headline(list(assignments), 0));
    }

    /** Takes the report with that id away from those the stand-in holds. */
    private static Object takeAway(JSONArray held, String id) throws Exception {
        // Linear scan that removes the first report whose "id" matches; getString throws a
        // JSONException for a report with no id.
        for (int i = 0; i < held.length(); i++) {
            if (id.equals(held.getJSONObject(i).getString("id"))) {
                // JSONArray.remove returns the removed object, so the caller can put it back
                // later.
                return held.remove(i);
            }
        }
        // An unknown id fails the test at once instead of returning null for a later put.
        throw new AssertionError("no report " + id);
    }

    /** The error dialog on show, once it says the message. */
    private static AlertDialog dialog(final int message) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf turns a null message into "null", so the comparison never throws.
                // A showing dialog with a different message does not end the wait.
                return dialog != null && dialog.isShowing() && dialog.getContext().getString(message)
                    .equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        // Read again after the wait, this is the dialog that matched the condition.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
