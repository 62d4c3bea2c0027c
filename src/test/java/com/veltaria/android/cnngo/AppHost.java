package com.veltaria.android.cnngo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.veltaria.android.cnngo.ireport.service.LiveVideoExistencePoller;
import com.veltaria.android.cnngo.ireport.ui.HeadlineActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;
import stubs.BitlyServer;
import stubs.CnngoServer;
import stubs.FacebookServer;
import stubs.IReportServer;
import stubs.ImageServer;
import stubs.MemberServer;
import stubs.NewsSiteServer;
import stubs.PushServer;
import stubs.StoryFeedServer;
import stubs.TallavexServer;
import stubs.TwitterServer;

/**
 * The host's part, for the start and the app's tests: it starts the stand-in servers, plays a phone
 * with a memory card, and builds each activity that the app starts (under Robolectric, startActivity only records
 * the Intent), running the main looper while the app's worker threads load.
 */
public final class AppHost {
    private static final long TIMEOUT_MS = 20000;

    /** The activity of the tab on show; TabHost pauses it when another tab is picked. */
    private static ActivityController<? extends Activity> shownTab;

    private AppHost() {
    }

    /** Every stand-in server, and a device that has its card mounted and runs AsyncTasks in a pool. */
    public static void startDevice() throws Exception {
        CnngoServer.start();
        AdServer.start();
        StoryFeedServer.start();
        IReportServer.start();
        TwitterServer.start();
        NewsSiteServer.start();
        ImageServer.start();
        BitlyServer.start();
        MemberServer.start();
        FacebookServer.start();
        TallavexServer.start();
        PushServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An app that targets SDK 8 gets AsyncTask's pool on a phone.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // As in a new process, no live-video poller of an earlier test runs on, nor has it found a live video.
        LiveVideoExistencePoller.stopPolling();
        ReflectionHelpers.setStaticField(LiveVideoExistencePoller.class, "liveVideoStory", null);
    }

    /** Launches the manifest's launcher activity and lets its splash hand over to HomeActivity. */
    public static HomeActivity launch() throws Exception {
        shownTab = null;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.veltaria.android.cnngo", WelcomeActivity.class.getName());
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(welcome).peekNextStartedActivity() != null;
            }
        });
        HomeActivity home = follow(welcome, HomeActivity.class);
        waitForIdle();
        return home;
    }

    /** Launches the app and picks Home's menu item iReport: HeadlineActivity, which hands over to the iReport tabs. */
    public static HeadlineActivity openIReport() throws Exception {
        HomeActivity home = launch();
        shadowOf(home).clickMenuItem(R.id.menu_i);
        return follow(home, HeadlineActivity.class);
    }

    /** Builds and shows the activity that {@code from} started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A finger's tap at (x, y) in the view: down, then up. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and shows the activity of the tab that {@code tabs} shows, as the system embeds it (Robolectric's TabHost
     * only keeps each tab's Intent), pausing the tab's activity shown before.
     */
    public static <T extends Activity> T tab(TabActivity tabs, Class<T> expected) {
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected tab " + expected.getSimpleName() + ", got " + intent);
        }
        if (shownTab != null) {
            shownTab.pause();
        }
        ActivityController<T> shown = Robolectric.buildActivity(expected, intent).setup();
        shownTab = shown;
        shadowOf(tabs).setCurrentActivity(shown.get());
        return shown.get();
    }

    /** Runs the main looper until the condition holds; fails after the time-out. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the worker threads of the app have been quiet for a while. */
    public static void waitForIdle() throws Exception {
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                quiet[0] = shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
                return quiet[0] >= 10;
            }
        });
    }
}
