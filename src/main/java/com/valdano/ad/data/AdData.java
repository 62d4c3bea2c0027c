package com.valdano.ad.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad as the ad server answers it: its images keyed by size name, and the optional rich media
 * HTML shown instead of a landing page.
 */
public class AdData {
	private Map<String, AdImageData> adImageDataMap = new HashMap<String, AdImageData>();
	String richMedia;

	public Map<String, AdImageData> getAdImageDataMap() {
		return adImageDataMap;
	}

	public String getRichMedia() {
		return richMedia;
	}
}
