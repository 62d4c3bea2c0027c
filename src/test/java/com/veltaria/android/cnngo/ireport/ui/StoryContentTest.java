/*
 * Checks the story content screen in two forms. One is a Featured report reached through the
 * iReport tabs with openReport; the other is an article reached through HeadlineActivity's
 * headlines list. The tests read the headline, byline, times and body views, and fling between
 * reports. They also use every entry of the share dialog and click an inline ad. The share test
 * registers a mail app and uses the DevicePackageManager shadow. It reads the saved story back
 * from FeedManager's "user" feed space and from the HTTP Cache. The ad test binds
 * HttpManagerService through the shadow application and checks that pausing the expanded ad leaves
 * no bound connection.
 */
package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ShareActivity;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.lanvenix.http.Cache;
import com.lanvenix.http.HttpManagerService;
import com.valdano.ad.activity.ExpandedStaticAdActivity;
import com.valdano.sharing.SharingActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BitlyServer;

/**
 * The story content screen, reached from Home through the menu's iReport, the Featured tab and its first report
 * (CnnIReportContentActivity, a StoryContentActivity), or through the headlines list for an article.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryContentTest {

    private static HeadlineActivity headlines() throws Exception {
        AppHost.startDevice();
        return AppHost.openIReport();
    }

    private static CnnIReportContentActivity openReport() throws Exception {
        HeadlineActivity headline = headlines();
        CnnIReportTabActivity tabs = AppHost.follow(headline, CnnIReportTabActivity.class);
        CnnIReportFeaturedActivity featured = AppHost.tab(tabs, CnnIReportFeaturedActivity.class);
        ListView list = (ListView) featured.findViewById(android.R.id.list);
        // Waits for the adapter to have rows; the shadow's performItemClick then clicks position 0
        // without needing a laid-out row view.
        AppHost.waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        CnnIReportContentActivity report = AppHost.follow(featured, CnnIReportContentActivity.class);
        // Lets the report screen finish loading before the caller reads it.
        AppHost.waitForIdle();
        return report;
    }

    private static String text(StoryContentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int width(ImageView image) {
        // The cast fails unless the drawable is a BitmapDrawable, so callers wait for that first.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events 50 ms apart at y 300, from fromX through the midpoint to toX; fling(view,
        // 400, 100) passes 400, 250 and 100, a leftward fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void showsAStoryAndPagesByFling() throws Exception {
        CnnIReportContentActivity report = openReport();
        assertEquals("Storm clouds over the bay", text(report, R.id.headline));
        assertEquals("Submitted by: baywatcher", text(report, R.id.byline));
        assertEquals("8:30AM EDT, Wed June 1, 2011", text(report, R.id.update_time));
        AppHost.waitFor(() -> ((ImageView) report.findViewById(R.id.t1_image)).getDrawable() instanceof BitmapDrawable);
        // The loaded t1_image bitmap is 160 pixels wide.
        assertEquals(160, width((ImageView) report.findViewById(R.id.t1_image)));
        ViewGroup content = (ViewGroup) report.findViewById(R.id.story_content);
        // Five body children: text at 0, an image at 3 and text at 4, each text ending in a
        // newline.
        assertEquals(5, content.getChildCount());
        assertEquals("I filmed this from my balcony as the storm came in.\n", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(content.getChildAt(3) instanceof ImageView);
        assertEquals("It was over in half an hour.\n", ((TextView) content.getChildAt(4)).getText().toString());
        // A report has no highlights, so that view is GONE.
        assertEquals(View.GONE, report.findViewById(R.id.story_highlights).getVisibility());

        // A leftward fling moves to the next report, and the page indicator shows page 1, counted
        // from 0.
        fling(report.findViewById(R.id.scroll_content), 400, 100);
        assertEquals("First cars on the harbor bridge", text(report, R.id.headline));
        assertEquals("Submitted by: earlycommuter", text(report, R.id.byline));
        assertEquals(1, ((PageIndicatorView) report.findViewById(R.id.page_indicator)).getSelectedPage());
        // A rightward fling goes back to the first report.
        fling(report.findViewById(R.id.scroll_content), 100, 400);
        assertEquals("Storm clouds over the bay", text(report, R.id.headline));
    }

    @Test
    public void showsAnArticleWithItsDatelineAndHighlights() throws Exception {
        // HeadlineActivity fills its headlines list, though it hands over to the tabs before it is ever seen.
        HeadlineActivity headline = headlines();
        // The first child of newsFeedWorkspace holds the headlines list.
        ListView list = (ListView) headline.newsFeedWorkspace.getChildAt(0).findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        StoryContentActivity article = AppHost.follow(headline, StoryContentActivity.class);
        AppHost.waitForIdle();
        assertEquals("Harbor bridge reopens after two years of repairs", text(article, R.id.headline));
        assertEquals("By Dana Ortiz, City News", text(article, R.id.byline));
        assertEquals("PHOTO: The first cars cross the reopened bridge.", text(article, R.id.photo_caption));
        // Uri.decode undoes the percent-encoding of the HTML passed to the WebView's last loadData
        // call.
        String highlights = Uri.decode(shadowOf((WebView) article.findViewById(R.id.story_highlights))
                .getLastLoadData().data);
        // The highlights string is the failure message, so a failed check prints the HTML.
        assertTrue(highlights, highlights.contains("<li>Ferries stop at the end of the month</li>"));
        ViewGroup content = (ViewGroup) article.findViewById(R.id.story_content);
        // The body starts with the dateline, followed by an em dash.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("HARBOR CITY \u2014 The harbor"));
        assertTrue(content.getChildAt(3) instanceof ImageView);
    }

    @Test
    @Config(shadows = SharingActivityTest.DevicePackageManager.class)
    public void shareDialogMailsSharesAndSavesIntoTheUserFeed() throws Exception {
        CnnIReportContentActivity report = openReport();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(report.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        ViewGroup actionBar = (ViewGroup) report.findViewById(R.id.actionbar);
        // The share button is the action bar's last child, which the content description check
        // confirms.
        View share = actionBar.getChildAt(actionBar.getChildCount() - 1);
        assertEquals(report.getString(R.string.action_btn_share), share.getContentDescription());

        // Each pass opens the share dialog again, clicks entry i and records the next started
        // activity, or null if none was started.
        Intent[] started = new Intent[5];
        for (int i = 0; i < started.length; i++) {
            share.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            AppHost.waitForIdle();
            started[i] = shadowOf(report).getNextStartedActivity();
        }
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Storm clouds over the bay", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Splits the trimmed body on whitespace, so the last token is the shortened link.
        String[] body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim().split("\\s+");
        // A report has no page of its own: the mail links the site, shortened.
        assertEquals("http://www.cnn.com", BitlyServer.expand(body[body.length - 1]));
        // Entries 1 and 2 both start ShareActivity, with key_share_time equal to the entry index
        // and the story passed as an Item.
        for (int i = 1; i <= 2; i++) {
            assertEquals(ShareActivity.class.getName(), started[i].getComponent().getClassName());
            assertEquals(i, started[i].getIntExtra("key_share_time", -1));
            assertEquals("Storm clouds over the bay", ((Item) started[i].getSerializableExtra("key_item")).title);
        }
        // Entry 3 is a plain ACTION_SEND whose text is share_sent_from, the headline, a newline
        // and the link.
        Intent send = started[3].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(report.getString(R.string.share_sent_from) + "Storm clouds over the bay\nhttp://www.news.example",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Entry 4 starts nothing; it saves the story and shows story_saved_msg.
        assertNull(started[4]);
        assertEquals(report.getString(R.string.story_saved_msg), ShadowToast.getTextOfLatestToast());

        // The story is saved into the first feed of the "user" space for the DOMESTIC region, and
        // its items load after a delay, so the test waits for them.
        CnnNewsFeed saved = FeedManager.getFeedSpace("user", Region.DOMESTIC).feeds()[0];
        AppHost.waitFor(() -> saved.getItems() != null && !saved.getItems().isEmpty());
        assertEquals("600101", ((Story) saved.getItems().get(0)).getUniqueId());
        Cache cache = new Cache(report);
        // The saved feed is also cached under "local:saved", and its UTF-8 text holds the
        // headline.
        assertTrue(new String(cache.getDataForUrl("local:saved").getBytes(), "UTF-8").contains("Storm clouds over the bay"));
        cache.close();
    }

    @Test
    public void adClickOpensTheExpandedAdWhichStartsHttpManagerForTheApplication() throws Exception {
        CnnIReportContentActivity report = openReport();
        // Child 3 of the story body is the inline ad image.
        ImageView ad = (ImageView) ((ViewGroup) report.findViewById(R.id.story_content)).getChildAt(3);
        AppHost.waitFor(() -> ad.getDrawable() instanceof BitmapDrawable);
        // The system binds HttpManager's service when it is asked to.
        Application app = RuntimeEnvironment.getApplication();
        // After this, bindService for HttpManagerService's component receives the binder from a
        // freshly created service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpManagerService.class),
                Robolectric.buildService(HttpManagerService.class).create().get().onBind(null));

        ad.performClick();
        Intent opened = shadowOf(report).getNextStartedActivity();
        // The ad click starts ExpandedStaticAdActivity, and the test builds that activity from the
        // recorded intent.
        assertEquals(ExpandedStaticAdActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<ExpandedStaticAdActivity> expanded =
                Robolectric.buildActivity(ExpandedStaticAdActivity.class, opened).setup();
        ImageView image = (ImageView) expanded.get().findViewById(com.valdano.ad.R.id.expanded_static_view);
        AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The expanded ad bitmap is 320 pixels wide.
        assertEquals(320, width(image));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HttpManagerService.class.getName(), service.getComponent().getClassName());
        // The expanded ad both starts and binds HttpManagerService, which gives one bound
        // connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Back: the ad screen lets HttpManager go.
        expanded.pause();
        // Pausing alone releases the binding; the activity is not destroyed.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
