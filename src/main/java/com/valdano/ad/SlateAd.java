/*
 * A slate-sized ad that differs from its base class only in two overrides: it takes its query
 * parameters from AdTagGroup.buildSlateAdQueryParameters and uses the slate-sized house ad
 * drawable as its default resource. It also defines slate timing constants and slate image type
 * names.
 */
package com.valdano.ad;

import android.content.Context;

import com.valdano.ad.url.AdTagGroup;
import com.valdano.ad.url.IAdTagKey;
import com.valdano.ad.url.IAdUrlBuilder;
import com.valdano.ad.url.UrlQueryParameters;

public class SlateAd extends Ad {
	
	/**
	 * A 5000 ms delay counted down in 1000 ms steps gives five steps.
	 */
	public static final int SLATE_DELAY_IN_MILLIS = 5000;
	public static final int SLATE_COUNTDOWN_DECREMENT_IN_MILLIS = 1000;

	public static final String SLATE_LARGE = "Large-slate";
	public static final String SLATE_MEDIUM = "Large-medium";

	SlateAd(IAdUrlBuilder adUrlBuilder, IAdTagKey adTagKey) {
        super(adUrlBuilder, adTagKey);
	}

    @Override
    protected UrlQueryParameters getUrlQueryParameters(IAdTagKey adTagKey, Context context) {
        return AdTagGroup.buildSlateAdQueryParameters(adTagKey, context);
    }

    @Override
    protected int getDefaultHouseAdResourceId() {
        return HouseAdManager.DEFAULT_SLATE_HOUSE_AD_RESOURCE_ID;
    }
}
