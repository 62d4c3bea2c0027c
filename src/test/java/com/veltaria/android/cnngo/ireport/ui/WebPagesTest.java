package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.HomeActivity;
import com.veltaria.android.cnngo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web pages of the iReport part: a breaking-news link, and the terms page of the guest submission.
 * WebViews fetch nothing under Robolectric, so the tests check the URL each page was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static HeadlineActivity headlines() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        shadowOf(home).clickMenuItem(R.id.menu_i);
        return AppHost.follow(home, HeadlineActivity.class);
    }

    /** Taps the view of the screen that shows the text. */
    private static void tap(Activity screen, int text) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(text));
        if (view == null) {
            throw new AssertionError("no view shows " + screen.getString(text));
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        CnnIReportTabActivity tabs = AppHost.follow(headlines(), CnnIReportTabActivity.class);
        tabs.findViewById(R.id.btn_submit).performClick();
        CnnIReportSubmitActivity submit = AppHost.currentTab(tabs, CnnIReportSubmitActivity.class);
        tap(submit, R.string.ireport_submit_choose_photo);
        // The gallery hands back a photo of the phone's.
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "harbor.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = submit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        CnnIReportSubmitOptionsActivity options = AppHost.follow(submit, CnnIReportSubmitOptionsActivity.class);
        tap(options, R.string.ireport_submit_guest);
        CnnIReportGuestInfoActivity guest = AppHost.follow(options, CnnIReportGuestInfoActivity.class);
        tap(guest, R.string.ireport_submit_terms_service_link);
        LocalNewsStoryActivity terms = AppHost.follow(guest, LocalNewsStoryActivity.class);
        WebView web = (WebView) terms.findViewById(R.id.local_news_web_content);
        assertEquals("http://reports.example/terms.jspa", shadowOf(web).getLastLoadedUrl());
    }
}
