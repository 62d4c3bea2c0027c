/*
 * Lets the user pick which headline feed an app widget shows. onCreate reads the widget id from
 * the launching intent, cancelling if it is missing, and subscribes to the HEADLINES feed space
 * for the current region. When the feed space loads, the listener copies the feeds and their
 * names, shows a single-choice dialog and unsubscribes. Confirming stores the chosen feed index
 * under the widget id, returns the id and that feed's ad rollup as the result, and asks NewsWidget
 * to redraw; cancelling returns RESULT_CANCELED. The boolean category helpers store per-widget
 * flags in default preferences, under keys built from KEY_FORMAT.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.IFeedSpaceListener;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.valdano.android.model.IListNewsItem;

import java.util.List;

public class WidgetConfigurationActivity extends Activity {
    // widget instance id
    private int mWidgetId;
    /**
     * Index into widgetFeed of the current choice in the dialog. It starts at 0, matching the item
     * the dialog preselects.
     */
    private int selectedFeed;
    private String TAG = "WidgetConfiguration";
    private CnnNewsFeed widgetFeed[];
    private String widgetFeedName[];
    private NewsFeedListener newsFeedListener;
    public static String WIDGET_CATEGORY = "widget_category";
    public static final String CATEGORY_PREFS = "category_prefs";
    public static final String CATEGORY_PREFS_KEY = "category_prefs_key";
    public static final String KEY_FORMAT = "widget%d_newscat_%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedFeed = 0;
        newsFeedListener = new NewsFeedListener();
        // The subscription is made before the widget id is checked, so even a launch that is
        // cancelled subscribes. When the load arrives, the listener skips the dialog because
        // isFinishing() is then true.
        FeedManager.subscribe(FeedManager.HEADLINES, getRegion(), newsFeedListener);
        Log.i(TAG, "Widget config subscribed");
        Intent intent = getIntent();
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // A cancelled result tells the widget host that configuration did not complete.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private class NewsFeedListener implements IFeedSpaceListener {
        @Override
        public void feedSpaceLoaded(FeedSpace feedSpace) {
            //Feed names used to populate the list in the dialog box
            Log.i(TAG, "Feed space loaded and feed is " + feedSpace.feeds().toString());
            // The two arrays are rebuilt on each load and kept aligned by index. The dialog's item
            // position therefore selects the same feed in widgetFeed.
            widgetFeed = new CnnNewsFeed[feedSpace.feeds().length];
            widgetFeedName = new String[feedSpace.feeds().length];
            for (int i=0; i < widgetFeed.length; i++) {
                widgetFeed[i] = feedSpace.feeds()[i];
                widgetFeedName[i] = feedSpace.feeds()[i].getName();
            }
            Log.i(TAG, "Feed Loaded Items and feed is " + widgetFeed.toString());
            if (isFinishing()) {
                // since we're finishing - don't call the category chooser
            } else {
                WidgetConfigurationActivity.this.presentCategoryDialog();
            }
            // Unsubscribing after the first load means later refreshes of the feed space do not
            // open the dialog again.
            FeedManager.unsubscribe(FeedManager.HEADLINES, getRegion(), this);
        }

        @Override
        public void feedLoadedItems(FeedSpace feedSpace, int index,
                List<IListNewsItem> newItems) {
        }

        @Override
        public void feedFailedWithError(FeedSpace feedSpace, int index,
                com.lanvenix.http.Error error) {
            // On failure no dialog appears, and the activity stays open and still subscribed.
            Log.i(TAG, "Feed failed with error " + error.getDescription());
        }

        @Override
        public void itemFailedToLoadImageWithError(FeedSpace feedSpace,
                int index, IListNewsItem item, String imageUrl, com.lanvenix.http.Error error) {
        }

        @Override
        public void itemLoadedImage(FeedSpace feedSpace, int index,
                IListNewsItem item, String imageUrl) {
        }
    }

    /**
     * Falls back to DOMESTIC when the profile's region is UNKNOWN. Subscribe and unsubscribe both
     * call this method, so they address the same feed space as long as the region does not change
     * in between.
     */
    private Region getRegion() {
        Region region = UserProfile.sharedInstance().getCurrentRegion();
        if (Region.UNKNOWN.equals(region)) {
            region = Region.DOMESTIC;
        }
        return region;
    }

    private void presentCategoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.widget_configuration)
        .setIcon(R.drawable.cnn_logo_white)
        .setSingleChoiceItems(widgetFeedName, 0, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                selectedFeed = item;
                Log.i(TAG, "Selected feed on Click");
            }
        }
                )
                .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final Context context = WidgetConfigurationActivity.this;
                        // The stored value is the feed's position in the dialog list. The same
                        // index is also used to read the ad rollup and is passed to
                        // NewsWidget.updateAppWidget.
                        setWidgetCategoryPref(context, mWidgetId, selectedFeed);
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                        resultValue.putExtra("adRollup", widgetFeed[selectedFeed].getAdRollup());
                        setResult(RESULT_OK, resultValue);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        NewsWidget.updateAppWidget(context, appWidgetManager,
                                mWidgetId, selectedFeed);
                        finish();
                    }
                }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                );
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    static void setWidgetCategoryPref(Context context, int appWidgetId, int feed) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(CATEGORY_PREFS,
                Context.MODE_PRIVATE).edit();
        // The key is CATEGORY_PREFS_KEY with the widget id appended. For example, widget 7 gives
        // "category_prefs_key7", so each widget keeps its own choice.
        prefs.putInt(CATEGORY_PREFS_KEY + appWidgetId, feed);
        prefs.commit();
    }

    static int loadWidgetCategoryPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(CATEGORY_PREFS,
                Context.MODE_PRIVATE);
        // -1 means no feed was ever stored for this widget id.
        return prefs.getInt(CATEGORY_PREFS_KEY + appWidgetId, -1);
    }

    protected void setCategoryPrefs(boolean[] cats) {
        // Flags are paired with the news_cat_keys entries by position, so cats needs at least one
        // entry per key.
        if (cats == null || cats.length == 0) return;

        String[] keys = getResources().getStringArray(R.array.news_cat_keys);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        int i=0;
        for (String key : keys) {
            // For example, widget 7 and key "world" give "widget7_newscat_world".
            String prefsKey = String.format(KEY_FORMAT, mWidgetId, key);
            editor.putBoolean(prefsKey, cats[i++]);
        }
        editor.commit();
    }

    protected boolean[] getCategoryPrefs() {
        boolean cats[] = new boolean[0];
        
        String[] keys = getResources().getStringArray(R.array.news_cat_keys);
        // With no keys, an empty array is returned.
        if (keys == null || keys.length == 0) return cats;

        cats = new boolean[keys.length];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int i=0;
        for (String key : keys) {
            String prefsKey = String.format(KEY_FORMAT, mWidgetId, key);
            // A flag that was never stored reads as false.
            cats[i++] = prefs.getBoolean(prefsKey, false);
        }
        return cats;
    }
}
