package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.ILiveVideoListener;
import com.veltaria.android.cnngo.ireport.model.LiveVideoStory;
import com.veltaria.android.cnngo.ireport.service.LiveVideoExistencePoller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-video poller, while an iReport screen is open, and the Top Stories feed of the headlines, which lists the
 * live video first once it loads again.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    private static ListView topStories(HeadlineActivity headline) throws Exception {
        AppHost.waitFor(() -> headline.newsFeedWorkspace != null);
        ListView list = (ListView) headline.newsFeedWorkspace.getChildAt(0).findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void pollerFindsTheLiveVideoWhileAScreenIsOpenAndTopStoriesListItFirst() throws Exception {
        AppHost.startDevice();
        HeadlineActivity headline = AppHost.openIReport();
        CnnIReportTabActivity tabs = AppHost.follow(headline, CnnIReportTabActivity.class);
        CnnIReportFeaturedActivity featured = AppHost.tab(tabs, CnnIReportFeaturedActivity.class);
        // HeadlineActivity fills its headlines, though it hands over to the tabs before it is ever seen. Top Stories
        // has loaded now, before the poller's first fetch; it loads again once its refresh interval, a minute, is over.
        topStories(headline);
        long due = System.currentTimeMillis() + 61000;

        // The poller fetches the live video every 15 seconds while the screen is open, and tells its listeners.
        boolean[] told = new boolean[1];
        ILiveVideoListener listener = () -> told[0] = true;
        LiveVideoExistencePoller.subscribe(listener);
        AppHost.waitFor(() -> told[0]);
        LiveVideoExistencePoller.unsubscribe(listener);
        assertEquals("Harbor bridge reopening, live", LiveVideoExistencePoller.getLiveVideoStory().getHeadline());

        while (System.currentTimeMillis() < due) {
            AppHost.waitForIdle();
        }
        // Back in iReport a minute later: Top Stories loads again, the live video first.
        shadowOf(featured).clickMenuItem(R.id.menu_i);
        ListView list = topStories(AppHost.follow(featured, HeadlineActivity.class));
        AppHost.waitFor(() -> list.getItemAtPosition(0) instanceof LiveVideoStory);
        assertEquals("Harbor bridge reopening, live", ((LiveVideoStory) list.getItemAtPosition(0)).getHeadline());
    }
}
