/*
 * Shared ad constants and the single image-fetch contract: the list index of the first ad, image
 * size names, with IMAGE_TYPES_DESCENDING ordered largest to smallest, intent extra keys and
 * section tags, plus fetchAdImage, which loads an ad of a given size into an ImageView.
 */
package com.valdano.ad;

import android.widget.ImageView;

public interface IAd {
    static final int LIST_ITEM_PREFERRED_FIRST_POSITION = 2;

    static final String SMALL = "Small";
    static final String MEDIUM = "Medium";
    static final String LARGE = "Large";
    static final String X_LARGE = "X-Large";
    static final String XX_LARGE = "XX-Large";

    static final String[] IMAGE_TYPES_DESCENDING = {XX_LARGE, X_LARGE, LARGE, MEDIUM, SMALL};

    static final String CLICK_URL_TAG="clickAdUrl";
    static final String EXPANDED_STATIC_TAG = "expandedStaticAdUrl";
    static final String USE_EXTERNAL_BROWSER_TAG="useExternalBrowser";

    static final String SECTION_TAG="adSection";
    static final String ROLLUP_TAG="adRollup";

    public void fetchAdImage(ImageView adImageView, String imageType);
}
