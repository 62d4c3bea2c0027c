/*
 * Walks the city screens on a 480x800 dp device. The test opens the city grid from Home's menu and
 * checks its eight tiles. It opens Hong Kong, saves it as the home city through the confirm dialog
 * and checks the stored preference. It then reaches the city again through the menu's My City item
 * and unsets it. The same grid then opens a language edition and Seoul, whose one-story section
 * tab and a later tab both reload the hero. menuCity both picks the menu item, which starts an
 * activity read with follow, and returns the item's title.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The city grid, a city's home, the home city kept in the preferences, a language edition. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class CitiesTest {

    @Test
    public void aCityOpensFromTheGridAndIsKeptAsHomeUntilUnset() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        // With no home city kept, the menu item reads Cities and opens the grid.
        assertEquals("Cities", menuCity(home));
        AllCitiesActivity cities = AppHost.follow(home, AllCitiesActivity.class);
        AppHost.waitForIdle();
        GridView grid = (GridView) cities.findViewById(R.id.gridview);
        assertEquals(8, grid.getAdapter().getCount());
        // The first tile shows its name in the bottom label and the second in the top label, so
        // each is read from a different view.
        assertEquals("Hong Kong", ((TextView) grid.getChildAt(0).findViewById(R.id.city_name_bottom)).getText());
        assertEquals("Shanghai", ((TextView) grid.getChildAt(1).findViewById(R.id.city_name_top)).getText());

        // A tap 10 px inside the tile's corner, sent as a down and an up event, selects that grid
        // entry.
        AppHost.tap(grid.getChildAt(0), 10, 10);
        HomeCityActivity city = AppHost.follow(cities, HomeCityActivity.class);
        AppHost.waitForIdle();
        assertEquals("Hong Kong", ((TextView) city.findViewById(R.id.title)).getText());
        assertEquals("Ten dim sum houses worth the queue", ((TextView) city.findViewById(R.id.switcher_text)).getText());
        assertEquals("Rooftop bars above Central", ((TextView) city.findViewById(R.id.left_up_text)).getText());
        // Twelve stories below the hero fill two pages of six.
        assertEquals(2, ((AdapterView<?>) city.findViewById(R.id.gallery)).getAdapter().getCount());
        assertEquals(list("Latest", "Eat", "Drink", "Life", "Play"), tabs(city));
        assertNotNull(((ImageView) city.findViewById(R.id.banner)).getDrawable());

        TextView button = (TextView) city.findViewById(R.id.right_btn);
        assertEquals("Set home", button.getText());
        button.performClick();
        // Setting the home city waits for the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = city.getSharedPreferences("com.veltaria.android.cnngo", 0);
        // The city is stored under city_value in the app's named preferences as the slug
        // hong-kong.
        assertEquals("hong-kong", prefs.getString("city_value", null));
        assertEquals("Unset", button.getText());

        // Once a home city is kept, the menu item reads My City and opens that city directly.
        assertEquals("My City", menuCity(city));
        HomeCityActivity myCity = AppHost.follow(city, HomeCityActivity.class);
        AppHost.waitForIdle();
        assertEquals("Hong Kong", ((TextView) myCity.findViewById(R.id.title)).getText());
        assertEquals("Ten dim sum houses worth the queue", ((TextView) myCity.findViewById(R.id.switcher_text)).getText());
        myCity.findViewById(R.id.right_btn).performClick();
        assertNull(prefs.getString("city_name", null));
        assertEquals("Cities", menuCity(myCity));

        // The grid of the earlier activity is reused, so its taps still start activities recorded
        // on cities.
        AppHost.tap(grid.getChildAt(4), 10, 10);
        HomeCityActivity edition = AppHost.follow(cities, HomeCityActivity.class);
        AppHost.waitForIdle();
        // The fifth tile opens a language edition, whose title and tab names differ from Hong
        // Kong's.
        assertEquals("简体中文", ((TextView) edition.findViewById(R.id.title)).getText());
        assertEquals(list("最新", "美食", "饮品", "生活", "玩乐"), tabs(edition));

        // Seoul's one-story section, then another tab, which still reloads.
        AppHost.tap(grid.getChildAt(3), 10, 10);
        HomeCityActivity seoul = AppHost.follow(cities, HomeCityActivity.class);
        AppHost.waitForIdle();
        TextView hero = (TextView) seoul.findViewById(R.id.switcher_text);
        LinearLayout section = (LinearLayout) seoul.findViewById(R.id.section);
        // The sixth section tab holds one story, which becomes the hero; this is the same story
        // that HomeActivityTest checks.
        section.getChildAt(5).performClick();
        AppHost.waitFor(() -> HomeActivityTest.SHOP_STORY.equals(hero.getText().toString()));
        AppHost.waitForIdle();
        // The fifth tab must still reload after the one-story section, which the new hero text
        // shows.
        section.getChildAt(4).performClick();
        AppHost.waitFor(() -> "Hiking Bukhansan before work".equals(hero.getText().toString()));
    }

    /** Picks the options menu's city item, as the menu key's panel does; returns its title. */
    private static String menuCity(Activity activity) {
        // Acts as if the menu key opened the options panel and the city item was chosen, so the
        // activity starts its next screen.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_city, 0);
        // Reads the title of the options menu's second item after the action, so a title changed
        // by the pick is seen.
        return shadowOf(activity).getOptionsMenu().getItem(1).getTitle().toString();
    }

    /**
     * Builds an ArrayList so that assertEquals compares it with tabs element by element.
     */
    private static List<String> list(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static List<String> tabs(HomeCityActivity city) {
        LinearLayout section = (LinearLayout) city.findViewById(R.id.section);
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < section.getChildCount(); i++) {
            // Every child of the section bar is cast to TextView; any other child would throw
            // ClassCastException.
            tabs.add(((TextView) section.getChildAt(i)).getText().toString());
        }
        return tabs;
    }
}
