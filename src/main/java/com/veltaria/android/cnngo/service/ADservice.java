package com.veltaria.android.cnngo.service;

import com.veltaria.android.cnngo.bean.CityItem;

/**
 * Builds ad-server request URLs for banners and the splash ad.
 */
public class ADservice {

	/*
	 * URL_SUFFIX structure : ROLLUP type string ; SECTION type string ;
	 * PAGETYPE type string
	 */
	private final static String URL_SUFFIX = "&cnngo_section=latest&page.allowcompete=yes&cnngo_pagetype=";
	private final static String MAIN_URL_SUFFIX = "&cnngo_section=latest&cnngo_pagetype=main&page.allowcompete=yes";
	/**
	 * This ends with "cnngo_rollup=", so the city rollup value must be appended directly after it.
	 */
	private final static String BASE_URL_PREFIX = "http://ads.newsportal.example/html.ng/site=cnngo&cnngo_pos=android_banner&cnngo_rollup=";

	
	private final static String SPLASHAD_URL = "http://ads.newsportal.example/html.ng/site=cnngo"
			+ "&cnngo_pos=android_spon" + "&page.allowcompete=yes";

	/**
	 * @desc : The function using to get banner URL for special city
	 * @param 
	 *            : isMain, boolean type ; item, CityItem type ; type, String
	 *            type
	 * @return : URL, String type
	 */
	public static String getSuitableADURL(boolean isMain, CityItem item,
			String type) {
		StringBuffer sb = new StringBuffer();
		// Item and its name must be non-null. The city is read only for names that have a
		// second-language edition.
		String name = item.name;
		String city = item.city;

		sb.append(BASE_URL_PREFIX);
		// Names match case-insensitively, but the city label must match exactly. With no match,
		// nothing is appended and the rollup stays empty. For example, name "Sydney", isMain false
		// and type "x" give the prefix, then "Sydney", then URL_SUFFIX, then "x"; the name keeps
		// the caller's casing.
		if (name.equalsIgnoreCase("bangkok")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("hong-kong")
				&& !city.equals("繁體中文")) {
			sb.append("hong_kong");
		} else if (name.equalsIgnoreCase("mumbai")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("seoul")
				&& !city.equals("한글")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("shanghai")
				&& !city.equals("简体中文")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("singapore")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("sydney")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("tokyo")
				&& !city.equals("日本語")) {
			sb.append(name);
		} else if (name.equalsIgnoreCase("shanghai")
				&& city.equals("简体中文")) {
			sb.append("simplified_chinese");
		} else if (name.equalsIgnoreCase("hong-kong")
				&& city.equals("繁體中文")) {
			sb.append("traditional_chinese");
		} else if (name.equalsIgnoreCase("seoul")
				&& city.equals("한글")) {
			sb.append("korean");
		} else if (name.equalsIgnoreCase("tokyo")
				&& city.equals("日本語")) {
			sb.append("japanese");
		}
		// The type is ignored for the main page. A null type is appended as the text "null".
		if (isMain) {
			sb.append(MAIN_URL_SUFFIX);
		} else {
			sb.append(URL_SUFFIX).append(type);
		}
		return sb.toString();
	}

	/**
	 * @desc : The function using to get banner's URL for home page
	 * @param 
	 *            : mode, true for the test banner, false for the homepage banner
	 * @return : URL, String type
	 */
	public static String getHomeADURL(boolean mode) {
		// True selects the test rollup and section, false the homepage rollup with the latest
		// section.
		return mode ? "http://ads.newsportal.example/html.ng/site=cnngo"
				+ "&cnngo_pos=android_banner" + "&cnngo_rollup=test"
				+ "&cnngo_section=test1" + "&page.allowcompete=yes"
				: "http://ads.newsportal.example/html.ng/site=cnngo"
						+ "&cnngo_pos=android_banner"
						+ "&cnngo_rollup=homepage"
						+ "&cnngo_section=latest" + "&page.allowcompete=yes";
	}

	/**
     * @desc : The function using to get splash URL
     * @param 
     *            : No paramter
     * @return : URL, String type
     */
    public static String getSplashADUrl() {
        return SPLASHAD_URL;
    }

}
