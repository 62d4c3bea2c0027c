/*
 * Follows one reading session. A tap on Home's second tile starts StoriesActivity, which is built
 * from the captured Intent through an ActivityController so that configuration changes can be
 * driven. The first page is a photo gallery; the test checks its caption, page dot, thumbnail
 * selection and photo switch. Turning to landscape shows a full-screen gallery on the chosen
 * photo, and turning back restores portrait. A leftward fling on the flipper then moves to the
 * next story, an article whose text, inline image, banner and picture are checked.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The story reader opened from a Home tile, its gallery page, landscape, and a fling to the next story. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StoriesTest {

    @Test
    public void aTileOpensTheReaderWhichShowsAGalleryAndFlingsToTheNextArticle() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        AppHost.tap(home.findViewById(R.id.gallery), 240, 80);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(StoriesActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<StoriesActivity> controller = Robolectric.buildActivity(StoriesActivity.class, started).setup();
        StoriesActivity stories = controller.get();
        AppHost.waitForIdle();

        // The hero, then Home's twelve stories; the tapped one, the second tile, is a gallery.
        ViewFlipper flipper = (ViewFlipper) stories.findViewById(R.id.viewFlipper);
        assertEquals(13, flipper.getChildCount());
        View page = flipper.getCurrentView();
        assertEquals("Cherry blossom spots away from the crowds", text(page, R.id.article_title));
        assertEquals("Photo: Aiko Mori", text(page, R.id.gallery_protrait_switcher_text));
        // Index 2 is the third dot, white, with the second dot grey.
        assertDot(stories, 2);
        ViewGroup thumbnails = (ViewGroup) page.findViewById(R.id.listview);
        assertEquals(3, thumbnails.getChildCount());
        Drawable first = ((ImageView) page.findViewById(R.id.gallery_protrait_switcher)).getDrawable();
        // Taps 10 pixels inside the second thumbnail's left edge.
        AppHost.tap(thumbnails, thumbnails.getChildAt(1).getLeft() + 10, 10);
        AppHost.waitForIdle();
        // The tapped thumbnail's overlay is hidden and the first one's is shown again, so the
        // overlay marks the thumbnails that are not selected.
        assertEquals(View.GONE, thumbnails.getChildAt(1).findViewById(R.id.view).getVisibility());
        assertEquals(View.VISIBLE, thumbnails.getChildAt(0).findViewById(R.id.view).getVisibility());
        // Selecting a thumbnail replaces the large photo.
        assertNotSame(first, ((ImageView) page.findViewById(R.id.gallery_protrait_switcher)).getDrawable());

        // "+land" changes only the orientation. The later "+port" undoes it, so the fling runs on
        // the portrait layout.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppHost.waitForIdle();
        Gallery fullScreen = (Gallery) stories.findViewById(R.id.gallery_landscape);
        assertNotNull(fullScreen);
        assertEquals(3, fullScreen.getAdapter().getCount());
        // Landscape opens on position 1, the photo chosen in portrait.
        assertEquals(1, fullScreen.getSelectedItemPosition());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        AppHost.waitForIdle();

        // From x 400 to x 100 at y 100, a leftward sweep, which moves on to the next story.
        fling(flipper, 400, 100, 100);
        AppHost.waitForIdle();
        page = flipper.getCurrentView();
        // A copy that is never reassigned, so the lambda can read it while page changes.
        final View article = page;
        AppHost.waitFor(() -> text(article, R.id.content_body_front).equals("Pork belly sizzles on tabletop grills in Mapo's alleys."));
        assertEquals("Barbecue alleys of Mapo", text(page, R.id.article_title));
        // The dot moves one on, from 2 to 3, with the next story.
        assertDot(stories, 3);
        assertEquals("Grills at every table", text(page, R.id.article_subhead));
        assertEquals("By Min-jun Park - October 13, 2011", text(page, R.id.article_author_time));
        Spanned after = (Spanned) ((TextView) page.findViewById(R.id.content_body_after)).getText();
        // Exactly one image span in the body's second text view.
        assertEquals(1, after.getSpans(0, after.length(), ImageSpan.class).length);
        ImageView banner = (ImageView) page.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.article_imageview)).getDrawable());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString().trim();
    }

    /** The page dot at index is the white one, the one before it grey. */
    private static void assertDot(StoriesActivity stories, int index) {
        int[] dots = {R.id.page_point_1, R.id.page_point_2, R.id.page_point_3, R.id.page_point_4};
        // Compares the resource each background was made from, not the drawables. index must be 1
        // to 3, since index - 1 is also read.
        assertEquals(R.drawable.white_point, shadowOf(stories.findViewById(dots[index]).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.gray_point, shadowOf(stories.findViewById(dots[index - 1]).getBackground()).getCreatedFromResId());
    }

    /** A finger's quick sweep from fromX to toX. */
    private static void fling(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up events 10 ms apart, all with the same down time, fast enough to count
        // as a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
