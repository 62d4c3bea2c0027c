package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaria.android.cnngo.bean.Item;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's section tabs reload the gallery with that section's latest stories. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String SHOP_STORY = "Late-night shopping in Dongdaemun";

    @Test
    public void aSectionTabLoadsThatSectionsStories() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        final CnngoApplication app = CnngoApplication.getInstance();
        TextView play = (TextView) ((LinearLayout) home.findViewById(R.id.section)).getChildAt(4);
        assertEquals("Play", play.getText().toString());

        // A section of one story: it becomes the hero and no tiles remain; the next tab still reloads.
        ((LinearLayout) home.findViewById(R.id.section)).getChildAt(5).performClick();
        AppHost.waitFor(() -> SHOP_STORY.equals(app.homeItem.title));
        AppHost.waitForIdle();
        assertTrue(app.homeLatestList.isEmpty());
        play.performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.homeLatestList != null && !app.homeLatestList.isEmpty();
            }
        });
        AppHost.waitForIdle();

        assertTrue(play.isSelected());
        // The section's first article with a large image is the hero (its newest story is a gallery).
        assertEquals("Cycling the former French Concession", app.homeItem.title);
        assertEquals(app.homeItem.title, ((TextView) home.findViewById(R.id.switcher_text)).getText().toString());
        assertEquals(12, app.homeLatestList.size());
        for (Item item : app.homeLatestList) {
            assertEquals("Play", item.taxonomy.typeName);
        }
        assertEquals("Cherry blossom spots away from the crowds", app.homeLatestList.get(0).title);
        assertEquals(LaunchTest.titles(app.homeLatestList.subList(0, 6)), LaunchTest.tiles(home));
    }
}
