/*
 * Drives a home-screen app widget that shows headlines for a feed category chosen separately for
 * each widget. onUpdate looks up each widget's stored category index. updateAppWidget picks that
 * feed from the headlines feed space of the user's region and starts a FetchNewsItemTask. When the
 * download finishes, the task restores the static feed, builds RemoteViews through
 * populateHeadlines and makeHeadlineView, and pushes them to the AppWidgetManager using the static
 * context that onReceive stores. Every updateAppWidget call retains FeedManager with sharedLock,
 * and the task releases it once whether the request succeeded or failed.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.NewsItemType;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.HttpGetTask;
import com.lanvenix.http.IDataConverter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class NewsWidget extends AppWidgetProvider
{

    private static final String TAG = "NewsWidget";

    /**
     * Broadcast action handled in onReceive to refresh every widget of this provider; the retry
     * button of an empty widget sends it.
     */
    public static final String WIDGET_UPDATE = "com.cnn.mobile.android.phone.WIDGET_UPDATE";

    /**
     * Used as a boolean extra key that marks a story launch as coming from the widget.
     */
    public static final String WIDGET_NAME = "From Widget";

    /**
     * Token for FeedManager.retain and release; each started fetch retains once and its task
     * releases once in onPostExecute.
     */
    private static final Object sharedLock = new Object();

    /**
     * Stored by onReceive and read by FetchNewsItemTask.onPostExecute to build views and get the
     * AppWidgetManager, so it is shared by all widgets and tasks.
     */
    static Context context;

    /**
     * Holds the feed from the most recent updateAppWidget call, or the feed of the widget whose
     * views are being built, and is shared by all instances; makeHeadlineView reads its name.
     */
    private static CnnNewsFeed mFeed;

    /**
     * Static and shared, so the time zone set in the constructor applies to every formatted
     * timestamp; makeHeadlineView appends " EST" to the result.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MMMMM d, yyyy h:mm aaa");

    public NewsWidget()
    {
        // Runs for each provider instance and sets the zone again on the shared static formatter.
        dateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // A stored value of -1 means the widget has no category yet, so it is skipped: no
            // fetch starts and its current views stay as they are.
            int widgetFeedId = WidgetConfigurationActivity.loadWidgetCategoryPref(context,
                    appWidgetId);
            if (widgetFeedId != -1) {
                updateAppWidget(context, appWidgetManager, appWidgetId, widgetFeedId);
            }
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, int widgetFeedId)
    {
        // Paired with the release in FetchNewsItemTask.onPostExecute; without that release the
        // retain count would keep growing.
        FeedManager.retain(sharedLock);

        String feedSpaceName = FeedManager.HEADLINES;
        Region region = UserProfile.sharedInstance().getCurrentRegion();
        // UNKNOWN falls back to DOMESTIC so a feed space can always be looked up.
        if (region == Region.UNKNOWN) {
            region = Region.DOMESTIC;
        }
        FeedSpace feedSpace = FeedManager.getFeedSpace(feedSpaceName, region);

        // widgetFeedId is used directly as an index into the feed array, so it must lie within its
        // bounds. The static mFeed is written here so the task constructor below can copy it.
        NewsWidget.mFeed = feedSpace.feeds()[widgetFeedId];
        String specificHeadlineCategoryUri = NewsWidget.mFeed.getFeedUri().toString();
        String adRollup = NewsWidget.mFeed.getAdRollup();

        Log.d(TAG, "Specific Headline Category URI " + specificHeadlineCategoryUri);

        // The task copies mFeed in its constructor, so it must be created right after mFeed is
        // set, before another update overwrites that field.
        new FetchNewsItemTask(CnngoApplication.getInstance(), specificHeadlineCategoryUri,
                NewsItemType.ARTICLE.getConverter(), appWidgetId, adRollup).execute();
    }

    /**
     * Not an override: it gathers every widget id of this provider and reruns the normal update
     * for all of them.
     */
    public void onUpdate(Context context) {
        ComponentName widget = new ComponentName(context, NewsWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(widget);
        onUpdate(context, manager, widgetIds);
        Log.d(TAG, "On Update widget");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        // For each deleted widget, removes one preference per category key, named with KEY_FORMAT;
        // two widgets and three keys give six removals. commit writes them synchronously.
        SharedPreferences.Editor widgetPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String[] prefKeys = context.getResources().getStringArray(R.array.news_cat_keys);
        for (int id : appWidgetIds) {
            for (int i = 0; i < prefKeys.length; i++) {
                String prefStr = String.format(WidgetConfigurationActivity.KEY_FORMAT, id,
                        prefKeys[i]);
                widgetPrefs.remove(prefStr);
            }
        }
        widgetPrefs.commit();
    }

    @Override
    public void onReceive(Context newsWidgetcontext, Intent intent)
    {
        // Stored before anything else so that later task callbacks have a context to build views
        // with.
        NewsWidget.context = newsWidgetcontext;
        if (WIDGET_UPDATE.equals(intent.getAction())) {
            onUpdate(newsWidgetcontext);
        }
        // The base class dispatches the standard widget actions to onUpdate, onDeleted and the
        // other callbacks.
        super.onReceive(newsWidgetcontext, intent);
        Log.d(TAG, "On Receive widget");
    }

    /**
     * Builds the full widget layout: a flipper of story entries when there are stories, or the
     * logo and a retry button when the list is empty.
     */
    private static RemoteViews populateHeadlines(Context context, Story[] stories,
            String adRollup)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_headlines);
        Log.d(TAG, "Length of stories in populateHeadlines " + stories.length);

        Intent appLaunchIntent = new Intent(context, HeadlineActivity.class);
        PendingIntent logopi = PendingIntent.getActivity(context, 0 /* no requestCode */,
                appLaunchIntent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.widget_logo, logopi);

        if (stories.length > 0) {
            views.setViewVisibility(R.id.widget_news_flipper, View.VISIBLE);
            views.setViewVisibility(R.id.retry, View.GONE);
            views.setViewVisibility(R.id.widget_logo, View.GONE);

            // Clearing first stops repeated updates from stacking entries; then at most 20 are
            // added, so 35 stories show only the first 20.
            views.removeAllViews(R.id.widget_news_flipper);
            for (int i = 0; i < stories.length && i < 20; i++) {
                RemoteViews widgetEntry = makeHeadlineView(context, stories[i], adRollup);
                views.addView(R.id.widget_news_flipper, widgetEntry);
            }
        }
        else {
            views.setViewVisibility(R.id.widget_news_flipper, View.GONE);
            views.setViewVisibility(R.id.retry, View.VISIBLE);
            views.setViewVisibility(R.id.widget_logo, View.VISIBLE);

            // Tapping retry broadcasts WIDGET_UPDATE, which onReceive turns into a refresh of all
            // widgets.
            Intent widgetRefreshIntent = new Intent(WIDGET_UPDATE);
            PendingIntent newsContentpi = PendingIntent.getBroadcast(context, 0 /* no requestCode */,
                    widgetRefreshIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.refresh_widget, newsContentpi);
        }
        return views;
    }

    /**
     * Builds one flipper entry with headline, timestamp and a tap action that opens the story with
     * its id, the story itself, the feed name and the ad rollup as extras.
     */
    private static RemoteViews makeHeadlineView(Context context, Story story, String adRollup)
    {
        RemoteViews headlineView = new RemoteViews(context.getPackageName(),
                R.layout.widget_story_caption);
        headlineView.setTextViewText(R.id.widget_story_caption, story.getHeadline());
        headlineView.setTextViewText(R.id.widget_story_timestamp,
                dateFormat.format(story.getLastUpdateTimestamp())
                        + " EST");

        Intent storyContentIntent = new Intent(context, StoryContentActivity.class);
        String storyId = story.getUniqueId();
        storyContentIntent.putExtra("article_id", storyId);
        storyContentIntent.putExtra(WIDGET_NAME, true);
        storyContentIntent.putExtra("story", story);
        storyContentIntent.putExtra("feedName", mFeed.getName());
        // "feedName" comes from mFeed, which is set to the feed of the widget being populated
        // before its views are built.
        storyContentIntent.putExtra("adRollup", adRollup);

        // Distinct data per story keeps the PendingIntents and their extras apart
        storyContentIntent.setData(Uri.parse("news://StoryContent/" + storyId));
        // SINGLE_TOP makes the launch reuse a StoryContentActivity already at the top of its task
        // instead of stacking another copy.
        storyContentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // cancel any existing pending intent before creating a new one
        PendingIntent viewPi = PendingIntent.getActivity(context, 0 /* no requestCode */,
                storyContentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        headlineView.setOnClickPendingIntent(R.id.widget_entry, viewPi);

        return headlineView;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Downloads the feed with the article converter and, on the main thread, renders the result
     * into one widget.
     */
    static class FetchNewsItemTask extends HttpGetTask<Void, List<IListNewsItem>>
    {
        private int appWidgetId;

        private String adRollup;

        private CnnNewsFeed feed;

        FetchNewsItemTask(Context context, String uri,
                IDataConverter<List<IListNewsItem>> dataConverter, int appWidgetId, String adRollup) {
            super(context, uri, dataConverter);
            this.appWidgetId = appWidgetId;
            this.adRollup = adRollup;
            // Keeps this widget's feed, because the static mFeed may be replaced by another update
            // before this request finishes.
            this.feed = NewsWidget.mFeed;
        }

        @Override
        protected void onPostExecute(List<IListNewsItem> newsItems)
        {
            super.onPostExecute(newsItems);

            Log.d(TAG, "FetchNewsItemTask.onPostExecute()");
            String fetchingUrl = getUrl();

            // A null list means the request failed; the widget is then left unchanged and only the
            // lock is released.
            if (newsItems != null) {
                Log.d(TAG, "News Item retrieved for Widget: " + fetchingUrl);

                // toArray into a Story array requires every item to be a Story, otherwise it
                // throws ArrayStoreException.
                Story[] newStoryList = new Story[newsItems.size()];
                newsItems.toArray(newStoryList);
                // Puts this widget's feed back into mFeed so makeHeadlineView writes the right
                // feed name into each story intent.
                NewsWidget.mFeed = feed;
                RemoteViews views = NewsWidget.populateHeadlines(NewsWidget.context,
                        newStoryList, adRollup);

                AppWidgetManager widgetManager = AppWidgetManager.getInstance(NewsWidget.context);
                // Update the app widget with the request content
                widgetManager.updateAppWidget(appWidgetId, views);
                FeedManager.release(NewsWidget.sharedLock);
            }
            else {
                Log.d(TAG, "Request failed in News Widget " + getError());
                FeedManager.release(NewsWidget.sharedLock);
            }
        }
    }
}
