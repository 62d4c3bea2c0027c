/*
 * Opens three story screens straight from Intents built the way Home would, after a normal launch
 * has filled the application's story list. open() finds a story in homeLatestList by title, puts
 * it in an Intent with the HOME type, builds and sets up the screen, and waits for idle. The one
 * test checks each screen's title and other fields, and waits for text and images that arrive
 * later. It also checks that the thumbnail adapter gives a reused row the new item's photo. Last,
 * it reopens the gallery screen after Home's lead item has been swapped.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The older story screens, which nothing in the app starts, open from an Intent with their extras. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LegacyScreensTest {
    /**
     * Both titles must be in Home's latest list, because open() looks them up there.
     */
    private static final String ARTICLE = "Barbecue alleys of Mapo";
    private static final String GALLERY = "Cherry blossom spots away from the crowds";

    @Test
    public void eachOpensOnTheStoryOfItsExtras() throws Exception {
        AppHost.startDevice();
        AppHost.launch();

        ArticleNewActivity articleNew = open(ArticleNewActivity.class, ARTICLE);
        View page = ((ViewFlipper) articleNew.findViewById(R.id.viewFlipper)).getCurrentView();
        assertEquals(ARTICLE, text(page, R.id.article_title));
        // The body text arrives after the title, so it is polled rather than asserted at once.
        AppHost.waitFor(() -> text(page, R.id.content_body_front).equals("Pork belly sizzles on tabletop grills in Mapo's alleys."));
        assertNotNull(((ImageView) page.findViewById(R.id.banner)).getDrawable());

        GalleryActivity gallery = open(GalleryActivity.class, GALLERY);
        assertEquals(GALLERY, text(gallery.getWindow().getDecorView(), R.id.article_title));
        assertEquals("Quiet places for hanami", text(gallery.getWindow().getDecorView(), R.id.article_subhead));
        ImageView photo = (ImageView) gallery.findViewById(R.id.gallery_protrait_switcher);
        // its first photo, 320x240, in place of the loading image
        AppHost.waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 320);
        // A thumbnail row view handed back for another item shows that item's photo.
        HorizontalListView strip = (HorizontalListView) gallery.findViewById(R.id.listview);
        // Waits until the first two thumbnails show different colours, so the checks below can
        // tell the two photos apart.
        AppHost.waitFor(() -> thumbnail(strip.getChildAt(0)) != thumbnail(strip.getChildAt(1)));
        // A new row for position 0, built outside the strip, which must end up with the same
        // colour as the strip's first child.
        View row = strip.getAdapter().getView(0, null, strip);
        AppHost.waitFor(() -> thumbnail(row) == thumbnail(strip.getChildAt(0)));
        // Passing row as convertView for position 1 reuses it. The wait below then needs the
        // second item's photo, not the first one left over.
        strip.getAdapter().getView(1, row, strip);
        AppHost.waitFor(() -> thumbnail(row) == thumbnail(strip.getChildAt(1)));

        ArticleActivity article = open(ArticleActivity.class, ARTICLE);
        View selected = ((Gallery) article.findViewById(R.id.article_gallery)).getSelectedView();
        assertEquals(ARTICLE, text(selected, R.id.article_title));
        assertEquals("By Min-jun Park - October 13, 2011", text(selected, R.id.article_author_time));

        // With a photo as Home's lead, the gallery still opens on the photo chosen.
        for (Item item : CnngoApplication.getInstance().homeLatestList) {
            // Every item is checked and the last match wins. If no title matches, homeItem keeps
            // its earlier value.
            if (item.title.equals("Hanok stays in Bukchon")) {
                CnngoApplication.getInstance().homeItem = item;
            }
        }
        // Same story as before, but with a photo item as the lead.
        GalleryActivity afterLead = open(GalleryActivity.class, GALLERY);
        assertEquals(GALLERY, text(afterLead.getWindow().getDecorView(), R.id.article_title));
    }

    /** The colour of the row's thumbnail, or 0 while it shows none. */
    private static int thumbnail(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.imageview)).getDrawable();
        // The top-left pixel stands for the photo's colour. Anything that is not a BitmapDrawable,
        // null included, gives 0.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getPixel(0, 0) : 0;
    }

    /** The screen, opened from Home's list on the story with this title. */
    private static <T extends BaseActivity> T open(Class<T> screen, String title) throws Exception {
        Item story = null;
        for (Item item : CnngoApplication.getInstance().homeLatestList) {
            // Keeps the last item with the title. story stays null when none matches, and the
            // Intent then carries a null extra.
            story = title.equals(item.title) ? item : story;
        }
        Intent intent = new Intent(CnngoApplication.getInstance(), screen).putExtra(Constants.KEY_TYPE, Constants.HOME)
                .putExtra(Constants.KEY_ITEM, story);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets the screen's background loading finish before the caller reads its views.
        AppHost.waitForIdle();
        return activity;
    }

    private static String text(View view, int id) {
        // Trimmed, so spaces or line breaks around the text don't break the comparison.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }
}
