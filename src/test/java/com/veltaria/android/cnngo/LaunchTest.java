/*
 * Drives the app from a fresh device through the welcome splash to Home, and checks what the
 * application object preloads and what Home shows. The first test calls AppHost.startDevice before
 * AppHost.launch. It then reads the section, city and story lists held on the CnngoApplication
 * singleton and compares them with Home's views. The second test removes external storage before
 * WelcomeActivity is built and runs the main looper past the splash. It then expects an error
 * dialog, no started activity and no lists. The tiles and titles helpers turn the gallery page on
 * screen and an item list into title lists that can be compared.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SectionItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The launch, from WelcomeActivity to HomeActivity, against the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Text views of the six tiles on one gallery page, in the order tiles() reads them: the top
     * row left to right, then the bottom row. The comparison with titles(subList(0, 6)) depends on
     * this order.
     */
    static final int[] TILE_TEXTS = {R.id.left_up_text, R.id.center_up_text, R.id.right_up_text,
            R.id.left_down_text, R.id.center_down_text, R.id.right_down_text};

    @Test
    public void launchOpensHomeWithThePreloadedLists() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        CnngoApplication app = CnngoApplication.getInstance();

        List<String> sections = new ArrayList<String>();
        for (SectionItem section : app.homeSectionList) {
            sections.add(section.section);
        }
        assertEquals(Arrays.asList("Latest", "Eat", "Drink", "Life", "Play", "Shop"), sections);
        List<String> cities = new ArrayList<String>();
        for (CityItem city : app.cityList) {
            cities.add(city.city);
        }
        assertEquals(Arrays.asList("Hong Kong", "Shanghai", "Tokyo", "Seoul", "简体中文", "繁體中文", "한글", "日本語"),
                cities);
        // The newest article with a large image is the hero; the other 12 of the 13 latest fill the gallery.
        assertEquals("Ten dim sum houses worth the queue", app.homeItem.title);
        assertEquals(12, app.homeLatestList.size());
        // The hero is not repeated in the gallery list.
        assertFalse(app.homeLatestList.contains(app.homeItem));
        assertEquals("Jazz and cocktails on the Bund", app.homeLatestList.get(0).title);

        assertEquals(app.homeItem.title, ((TextView) home.findViewById(R.id.switcher_text)).getText().toString());
        assertNotNull(((ImageView) home.findViewById(R.id.home_main_image)).getDrawable());
        // The gallery page on screen shows the first six of the twelve gallery stories, in list
        // order, one per tile.
        assertEquals(titles(app.homeLatestList.subList(0, 6)), tiles(home));
    }

    @Test
    public void withoutStorageItShowsTheErrorAndLoadsNothing() throws Exception {
        AppHost.startDevice();
        // Set after startDevice and before WelcomeActivity is built, so the welcome flow sees
        // removed storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Past the splash's three seconds.
        for (int i = 0; i < 8; i++) {
            // Each pass moves the main looper 500 ms ahead and also sleeps 500 ms in real time, so
            // both posted work and other threads get time. Eight passes give 8 × 500 = 4000 ms,
            // one second past the splash.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(welcome.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(welcome.getString(R.string.sdcard_msg), shadowOf(dialog).getMessage().toString());
        // No activity was started, so the flow stopped at the dialog instead of going on to Home.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        CnngoApplication app = CnngoApplication.getInstance();
        // The lists are null rather than empty, which shows loading never ran.
        assertNull(app.homeSectionList);
        assertNull(app.homeLatestList);
        assertNull(app.cityList);
    }

    /** The titles on the gallery page on screen, empty for an empty tile. */
    static List<String> tiles(HomeActivity home) {
        // The selected view is the gallery page currently on screen.
        View page = ((Gallery) home.findViewById(R.id.gallery)).getSelectedView();
        List<String> titles = new ArrayList<String>();
        for (int id : TILE_TEXTS) {
            titles.add(((TextView) page.findViewById(id)).getText().toString());
        }
        return titles;
    }

    /**
     * Keeps the items' order, so comparing two such lists checks both the titles and their order.
     */
    static List<String> titles(List<Item> items) {
        List<String> titles = new ArrayList<String>();
        for (Item item : items) {
            titles.add(item.title);
        }
        return titles;
    }
}
