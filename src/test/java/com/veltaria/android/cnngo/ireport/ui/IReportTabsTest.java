/*
 * Walks from Home through the menu's iReport item to the tabs. It checks the Featured and
 * Assignments lists, their ad rows, the report screens they open and the ad region chosen on a
 * first start. openTabs, list and headline are package-private helpers that FeedEngineTest
 * imports. They wait through AppHost until a screen exists or a list has laid-out rows. The third
 * test empties FeedManager's referrers and pauses the screens until the feed space is gone. It
 * then checks that a resumed tab has the same number of list screens and still lists its reports.
 */
package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.http.util.CountingSet;
import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.HomeActivity;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/** The menu's iReport item leads to the iReport tabs, which list the reports. */
@RunWith(RobolectricTestRunner.class)
public class IReportTabsTest {
    @Test
    public void menuOpensTheTabsWithTheAdRegionAndHomeGoesBack() throws Exception {
        AppHost.startDevice();
        // A first start: neither region is known yet.
        UserProfile.sharedInstance().setAdRegion(Region.UNKNOWN);
        // With both regions UNKNOWN, opening the tabs has to look up the ad region.
        UserProfile.sharedInstance().setCurrentRegion(Region.UNKNOWN);
        // The ad server reporting "gbr" should lead to Region.INTERNATIONAL, as asserted below.
        AdServer.country = "gbr";
        try {
            CnnIReportTabActivity tabs = openTabs();
            assertEquals(Region.INTERNATIONAL, UserProfile.sharedInstance().getAdRegion());
            tabs.findViewById(R.id.actionbar_btn_home).performClick();
            AppHost.follow(tabs, HomeActivity.class);
        } finally {
            // The country is a static that outlives the test, so it is put back even when an
            // assertion fails.
            AdServer.country = "usa";
        }
    }

    @Test
    public void tabsListTheReportsWithAdsAndAClickOpensOne() throws Exception {
        AppHost.startDevice();
        CnnIReportTabActivity tabs = openTabs();

        ListView featured = list(AppHost.tab(tabs, CnnIReportFeaturedActivity.class));
        assertEquals("Storm clouds over the bay", headline(featured, 0));
        assertEquals("First cars on the harbor bridge", headline(featured, 1));
        // After the two reports, row 2 holds an ad view.
        assertNotNull(featured.getChildAt(2).findViewById(R.id.ad_image_view));
        // Clicks position 1 with id 1, using the second visible row view.
        featured.performItemClick(featured.getChildAt(1), 1, 1);
        CnnIReportContentActivity report = AppHost.follow((Activity) featured.getContext(),
            CnnIReportContentActivity.class);
        assertEquals("First cars on the harbor bridge", text(report, R.id.headline));
        assertEquals("Submitted by: earlycommuter", text(report, R.id.byline));

        tabs.findViewById(R.id.btn_assignments).performClick();
        ListView assignments = list(AppHost.tab(tabs, CnnIReportAssignmentsActivity.class));
        assertEquals("Show us your city's skyline", headline(assignments, 0));
        assertEquals("Were you near the coastal quake?", headline(assignments, 1));
        assertNotNull(assignments.getChildAt(2).findViewById(R.id.ad_image_view));
        assignments.performItemClick(assignments.getChildAt(0), 0, 0);
        CnnIReportContentActivity assignment = AppHost.follow((Activity) assignments.getContext(),
            CnnIReportContentActivity.class);
        assertEquals("Show us your city's skyline", text(assignment, R.id.headline));
        // An assignment's navigation indicator reads "SUBMIT>".
        assertEquals("SUBMIT>", text(assignment, R.id.story_content_navigation_indicator));
    }

    @Test
    public void aTabShownAgainAfterTheFeedsStoppedKeepsItsScreens() throws Exception {
        AppHost.startDevice();
        HeadlineActivity headline = AppHost.openIReport();
        AppHost.waitForIdle();
        CnnIReportTabActivity tabs = AppHost.follow(headline, CnnIReportTabActivity.class);
        CnnIReportFeaturedActivity featured = AppHost.tab(tabs, CnnIReportFeaturedActivity.class);
        list(featured);
        ViewGroup screens = (ViewGroup) featured.findViewById(R.id.list_view_ireport_featured);
        // The workspace's child count before the stop, compared after the resume.
        int count = screens.getChildCount();

        // The reader leaves the app for a while, so the feed manager stops, and then comes back. Screens of the
        // tests before still hold it, as no process ends between tests.
        ((CountingSet<?>) ReflectionHelpers.getStaticField(FeedManager.class, "referrers")).clear();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(headline);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(featured);
        // A null feed space for the current region shows that the feed manager has stopped.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FeedManager.getFeedSpace(FeedManager.IREPORT_FEATURED,
                    UserProfile.sharedInstance().getCurrentRegion()) == null;
            }
        });
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(featured);
        AppHost.waitForIdle();
        // The same count means resuming neither added nor dropped list screens.
        assertEquals(count, screens.getChildCount());
        assertEquals("Storm clouds over the bay", headline(list(featured), 0));
    }

    /** From the start: Home, its menu's iReport item, HeadlineActivity (waiting for its ad region), the tabs. */
    static CnnIReportTabActivity openTabs() throws Exception {
        // waitForIdle lets HeadlineActivity get its ad region and start the tabs before follow
        // looks for them.
        HeadlineActivity headline = AppHost.openIReport();
        AppHost.waitForIdle();
        return AppHost.follow(headline, CnnIReportTabActivity.class);
    }

    /** The list of a feed screen, once its feed has loaded and its rows are laid out. */
    static ListView list(Activity screen) throws Exception {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for laid-out child views and not for the adapter count, because headline
                // reads rows with getChildAt.
                return list.getChildCount() > 0;
            }
        });
        return list;
    }

    static String headline(ListView list, int row) {
        // row is an index among visible children, so a row scrolled out of view gives null and the
        // call fails.
        return ((TextView) list.getChildAt(row).findViewById(R.id.list_item_text)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
