package com.valdano.ad.data;

/**
 * One image of an ad, as the ad server describes it in an ad_image element: its size name, the
 * image path, where a click goes, the optional expanded image, and the tracker URLs from its
 * counts block.
 */
public class AdImageData {
	String sizeName;
	String path;
	String expandUrl;
	String clickUrl;
	boolean useExternalBrowserIndicator;
	String impDE_ImpressionTracker;
	String thirdPartyImpressionTracker;
	String expandImpressionUrl;
	String expandThirdPartyImpresssionUrl;

	public String getSizeName() {
		return sizeName;
	}

	public String getPath() {
		return path;
	}

	public String getExpandUrl() {
		return expandUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public boolean isUseExternalBrowserIndicator() {
		return useExternalBrowserIndicator;
	}

	public String getImpDE_ImpressionTracker() {
		return impDE_ImpressionTracker;
	}

	public String getThirdPartyImpressionTracker() {
		return thirdPartyImpressionTracker;
	}

	public String getExpandImpressionUrl() {
		return expandImpressionUrl;
	}

	public String getExpandThirdPartyImpresssionUrl() {
		return expandThirdPartyImpresssionUrl;
	}

	@Override
	public String toString() {
		return "AdImageData [sizeName=" + sizeName + ", path=" + path + ", expandUrl=" + expandUrl + ", clickUrl=" + clickUrl
				+ ", useExternalBrowser=" + useExternalBrowserIndicator + "]";
	}
}
