/*
 * Checks that each options menu item on Home starts the expected screen with the expected Intent
 * flags. Each item is fired through the window's options panel, and the next started Intent is
 * read. A home city saved in the app's shared preferences changes the second item's title and
 * target, so that part runs after the default case.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import com.veltaria.android.cnngo.ireport.ui.HeadlineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The options menu's items start their screens. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    /**
     * Flags expected on Intents that bring back a screen already in the task. The search item
     * expects none, so 0.
     */
    private static final int TOP = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    @Test
    public void theItemsOpenTheirScreens() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();

        assertStarts(home, R.id.menu_latest, HomeActivity.class, TOP);
        assertStarts(home, R.id.menu_city, AllCitiesActivity.class, TOP);
        // Item 1 is the city item; with no saved city its title is "Cities".
        assertEquals("Cities", shadowOf(home).getOptionsMenu().getItem(1).getTitle().toString());
        assertStarts(home, R.id.menu_search, SearchNewActivity.class, 0);
        assertStarts(home, R.id.menu_i, HeadlineActivity.class, TOP);

        // With a home city saved, the city item is "My City" and opens that city.
        home.getSharedPreferences("com.veltaria.android.cnngo", Activity.MODE_PRIVATE).edit()
                .putString("city_name", "Tokyo").putString("city_value", "tokyo")
                .putString("city_url", "http://www.cnngo.com/rest/content/latest?city=tokyo").commit();
        // The same Home, without a restart, now sends the city item to HomeCityActivity.
        assertStarts(home, R.id.menu_city, HomeCityActivity.class, TOP);
        assertEquals(home.getString(R.string.my_city), shadowOf(home).getOptionsMenu().getItem(1).getTitle().toString());
    }

    /** Picks the item as the menu key's panel does, and checks the Intent it started. */
    private static void assertStarts(Activity from, int item, Class<?> screen, int flags) {
        // Fires the item as the options panel would, without opening the menu.
        from.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The whole flag set is compared, so any extra flag fails the check.
        assertEquals(flags, intent.getFlags());
    }
}
