/*
 * Sets up a home-screen widget through its configuration screen and checks the headlines it shows.
 * The test creates the widget with ShadowAppWidgetManager and starts WidgetConfigurationActivity
 * with a configure intent for that widget id. It picks the first feed in the dialog that appears,
 * confirms it, and waits for the widget's ViewFlipper to fill. It then opens a story from the
 * flipper. Idling the main looper lets the dialog's list and the confirm handling run before they
 * are checked.
 */
package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget. The test plays the home screen: it adds the widget, opens the configuration screen that
 * xml/news_appwidget_info names for the new widget's id, and shows the widget's views.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {

    @Test
    public void showsTheChosenFeedsHeadlinesAndOpensOne() throws Exception {
        AppHost.startDevice();
        Application app = RuntimeEnvironment.getApplication();
        final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        // The id returned here is the one the configure intent carries and the one whose views are
        // read later.
        final int id = home.createWidget(NewsWidget.class, R.layout.widget_headlines);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity configuration = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        // Waits for the feed-choice dialog that the configuration screen opens.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        // Idling the main looper lets the dialog's list fill before an item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(feeds).clickOnItem(0);
        assertEquals("Top Stories", feeds.getListView().getItemAtPosition(0));
        // The positive button confirms the choice, and the configuration screen then sets
        // RESULT_OK.
        feeds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());

        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getViewFor is called on every poll, so each check sees the widget's current
                // views.
                return ((ViewFlipper) home.getViewFor(id).findViewById(R.id.widget_news_flipper)).getChildCount() > 0;
            }
        });
        ViewFlipper flipper = (ViewFlipper) home.getViewFor(id).findViewById(R.id.widget_news_flipper);
        String[] topStories = {"Harbor bridge reopens after two years of repairs",
                "Quake shakes coastal towns, no injuries reported", "Ten rooftop gardens worth a visit this summer"};
        // Exactly three stories, in this order, each shown in its own flipper child.
        assertEquals(topStories.length, flipper.getChildCount());
        for (int i = 0; i < topStories.length; i++) {
            assertEquals(topStories[i], text(flipper.getChildAt(i), R.id.widget_story_caption));
        }
        assertEquals("June 1, 2011 8:45 AM EST", text(flipper.getChildAt(0), R.id.widget_story_timestamp));

        // A headline opens the story reader.
        flipper.getChildAt(1).performClick();
        StoryContentActivity reader = AppHost.follow(configuration, StoryContentActivity.class);
        assertEquals(topStories[1], text(reader.getWindow().getDecorView(), R.id.headline));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
