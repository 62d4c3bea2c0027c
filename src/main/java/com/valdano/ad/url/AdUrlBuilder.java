package com.valdano.ad.url;

/**
 * The ad server takes its parameters in the path: base URL, a slash, then the pairs, as in
 * "http://ads.example/html.ng/site=cnn&cnn_position=mobile_app_top&page.allowcompete=yes".
 */
public class AdUrlBuilder implements IAdUrlBuilder {
	private String baseUrl;

	public AdUrlBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public String createUrl(UrlQueryParameters urlQueryParameters) {
		return baseUrl + "/" + urlQueryParameters;
	}
}
