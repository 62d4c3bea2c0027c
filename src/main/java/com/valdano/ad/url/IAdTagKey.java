package com.valdano.ad.url;

/**
 * Names the place an ad is shown: the rollup (the part of the app) and the section within it.
 */
public interface IAdTagKey {
	String getAdRollup();

	String getAdSection();
}
