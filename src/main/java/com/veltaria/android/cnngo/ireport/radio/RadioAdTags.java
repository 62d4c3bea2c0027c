/*
 * Holds the shared radio ad rollup name and two ad tag keys under it, built once in a static
 * initializer.
 */
package com.veltaria.android.cnngo.ireport.radio;

import com.valdano.ad.url.AdTagKey;
import com.valdano.ad.url.IAdTagKey;

public class RadioAdTags {

    public static final String RADIO_ROLLUP_TAG = "radio";

    public static final IAdTagKey RADIO_MOST_RECENT;
    public static final IAdTagKey RADIO_FAVORITES;

    static {
        RADIO_MOST_RECENT = new AdTagKey(RADIO_ROLLUP_TAG, "most_recent");
        RADIO_FAVORITES = new AdTagKey(RADIO_ROLLUP_TAG, "favorites");
    }

}
