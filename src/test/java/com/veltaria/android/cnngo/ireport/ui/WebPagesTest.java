package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web pages of the iReport part: a breaking-news link, and the terms page of the guest submission.
 * WebViews fetch nothing under Robolectric, so the tests check the URL each page was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static HeadlineActivity headlines() throws Exception {
        AppHost.startDevice();
        return AppHost.openIReport();
    }

    @Test
    public void breakingNewsLinkLoadsInTheWebDisplay() throws Exception {
        // HeadlineActivity fills its headlines, though it hands over to the tabs before it is ever seen.
        HeadlineActivity headline = headlines();
        AppHost.waitFor(() -> headline.tabRow.getChildCount() > 0);
        ((ViewGroup) headline.tabRow.getChildAt(0)).getChildAt(1).performClick();
        ListView list = (ListView) headline.newsFeedWorkspace.getChildAt(1).findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getChildCount() > 0);
        assertEquals("Harbor bridge reopens to traffic after two years harbor", ((TextView) list.getChildAt(0)
                .findViewById(R.id.list_item_text)).getText().toString().trim());
        shadowOf(list).performItemClick(0);
        CnnBreakingNewsWebDisplayActivity page = AppHost.follow(headline, CnnBreakingNewsWebDisplayActivity.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.news.example/2011/06/01/us/harbor-bridge/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void guestTermsLinkLoadsTheTermsPage() throws Exception {
        // A reader who is not signed in (HttpUtils outlives a test) goes on as a guest.
        HttpUtils.getInstance(RuntimeEnvironment.getApplication()).logout();
        CnnIReportSubmitOptionsActivity options = SubmitTest.pickPhoto();
        SubmitTest.tap(options, R.string.ireport_submit_guest);
        CnnIReportGuestInfoActivity guest = AppHost.follow(options, CnnIReportGuestInfoActivity.class);
        SubmitTest.tap(guest, R.string.ireport_submit_terms_service_link);
        LocalNewsStoryActivity terms = AppHost.follow(guest, LocalNewsStoryActivity.class);
        WebView web = (WebView) terms.findViewById(R.id.local_news_web_content);
        assertEquals("http://reports.example/terms.jspa", shadowOf(web).getLastLoadedUrl());
    }
}
