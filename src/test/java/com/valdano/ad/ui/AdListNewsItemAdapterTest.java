/*
 * Inserts ads into a list of ten news items with AdManager and shows the list through a minimal
 * AdListNewsItemAdapter subclass. It checks where the ad rows land and that each ad row loads its
 * image. It also checks that AdListNewsItemClickListener passes content clicks on, while an ad
 * click starts a dial intent. The stub ad server supplies the images and the phone number for the
 * call section.
 */
package com.valdano.ad.ui;

import static com.valdano.ad.AdTestSupport.await;
import static com.valdano.ad.AdTestSupport.bitmapWidth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdano.ad.AdManager;
import com.valdano.ad.url.AdTagKey;
import com.valdano.android.model.IListNewsItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdListNewsItemAdapterTest {

    static class NewsItem implements IListNewsItem {
    }

    /**
     * Every content row is a plain TextView of a single view type, so any row that is not a
     * TextView must be an ad row built by the base class.
     */
    static class NewsAdapter extends AdListNewsItemAdapter {
        NewsAdapter(Context context, List<IListNewsItem> items) {
            super(context, items);
        }

        @Override
        protected View getContentItemView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        protected int getContentItemViewType(int position) {
            return 1;
        }

        @Override
        protected int getContentViewTypeCount() {
            return 1;
        }
    }

    @Test
    public void showsAdsAmongTheNewsItemsAndAnAdClickDialsItsNumber() throws Exception {
        AdServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<IListNewsItem> items = new ArrayList<IListNewsItem>();
        for (int i = 0; i < 10; i++) {
            items.add(new NewsItem());
        }
        new AdManager().insertAdsIntoNewsFeed(new AdTagKey("news", "call"), items);
        ListView list = new ListView(activity);
        list.setAdapter(new NewsAdapter(activity, items));

        // Ten items plus two inserted ads give 12, with the ads at positions 2 and 8.
        assertEquals(12, items.size());
        for (int position = 0; position < items.size(); position++) {
            // getView is called directly with no recycled view, so each row is built fresh.
            View view = list.getAdapter().getView(position, null, list);
            if (position == 2 || position == 8) {
                final ImageView ad = (ImageView) view;
                await(() -> bitmapWidth(ad) == 640);
            } else {
                assertTrue(view instanceof TextView);
            }
        }

        final List<Integer> contentClicks = new ArrayList<Integer>();
        AdListNewsItemClickListener listener = new AdListNewsItemClickListener(activity) {
            @Override
            public void onContentItemClick(AdapterView<?> parent, View view, int position, long id) {
                contentClicks.add(position);
            }
        };
        // Position 3 is content and reaches onContentItemClick; position 8 is an ad, which the
        // listener handles itself, so only one content click is recorded.
        listener.onItemClick(list, null, 3, 3);
        listener.onItemClick(list, null, 8, 8);
        assertEquals(3, (int) contentClicks.get(0));
        assertEquals(1, contentClicks.size());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialed number comes from the ad the stub server serves for the call section.
        assertEquals("tel:+15555550100", dial.getDataString());
    }
}
