package com.valdano.ad.url;

import android.content.Context;
import android.util.Log;

import com.valdano.android.model.Region;

/**
 * The ad tags of one region: the site and the prefix of its tag names. The tags of the current
 * region build every ad request; until a region is set, they are DOMESTIC's.
 */
public class AdTagGroup {
	private static final String LOG_TAG = "AdTagGroup";

	private static final String BANNER_POSITION = "mobile_app_top";
	private static final String SLATE_POSITION = "mobile_app_slate";
	private static final String PAGE_TYPE = "android_phone";

	private static final AdTagGroup DOMESTIC_AD_TAGS = new AdTagGroup("cnn", "cnn_");
	private static final AdTagGroup INTERNATIONAL_AD_TAGS = new AdTagGroup("cnni", "cnni_");

	private static AdTagGroup currentRegionAdTags = DOMESTIC_AD_TAGS;

	private String site;
	private String tagPrefix;

	private AdTagGroup(String site, String tagPrefix) {
		this.site = site;
		this.tagPrefix = tagPrefix;
	}

	/**
	 * INTERNATIONAL selects the international tags; any other region, null included, the
	 * domestic ones.
	 */
	public static synchronized void setCurrentRegionAdTags(Region region) {
		if (region == Region.INTERNATIONAL) {
			currentRegionAdTags = INTERNATIONAL_AD_TAGS;
		} else {
			Log.d(LOG_TAG, "Region " + region + ": using the DOMESTIC ad tags.");
			currentRegionAdTags = DOMESTIC_AD_TAGS;
		}
	}

	private static synchronized AdTagGroup getCurrentRegionAdTags() {
		return currentRegionAdTags;
	}

	public static UrlQueryParameters buildBannerAdQueryParameters(IAdTagKey adTagKey, Context context) {
		return getCurrentRegionAdTags().buildQueryParameters(BANNER_POSITION, adTagKey);
	}

	public static UrlQueryParameters buildSlateAdQueryParameters(IAdTagKey adTagKey, Context context) {
		return getCurrentRegionAdTags().buildQueryParameters(SLATE_POSITION, adTagKey);
	}

	private UrlQueryParameters buildQueryParameters(String position, IAdTagKey adTagKey) {
		return new UrlQueryParameters().add("site", site)
				.add(tagPrefix + "position", position)
				.add(tagPrefix + "pagetype", PAGE_TYPE)
				.add(tagPrefix + "rollup", adTagKey.getAdRollup())
				.add(tagPrefix + "section", adTagKey.getAdSection())
				.add("page.allowcompete", "yes");
	}
}
