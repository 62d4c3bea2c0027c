package com.valdano.ad.url;

public class AdTagKey implements IAdTagKey {
	private String adRollup;
	private String adSection;

	public AdTagKey(String adRollup, String adSection) {
		this.adRollup = adRollup;
		this.adSection = adSection;
	}

	/**
	 * A key without a section; the ad URL then carries no section tag.
	 */
	public AdTagKey(String adRollup) {
		this(adRollup, null);
	}

	@Override
	public String getAdRollup() {
		return adRollup;
	}

	@Override
	public String getAdSection() {
		return adSection;
	}
}
