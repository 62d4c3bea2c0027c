/*
 * Builds the full ad request URL from a set of ad tag parameters.
 */
package com.valdano.ad.url;

public interface IAdUrlBuilder {
	String createUrl(UrlQueryParameters urlQueryParameters);
}
