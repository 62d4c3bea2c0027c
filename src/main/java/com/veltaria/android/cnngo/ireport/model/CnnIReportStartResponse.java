/*
 * Holds the string values of a story token (name, name field, value) and an upload token (id,
 * site, url). Each field has a plain getter and setter with no validation, and all values start as
 * null.
 */
package com.veltaria.android.cnngo.ireport.model;

public class CnnIReportStartResponse {
	private String storyTokenName;
	private String storyTokenNameField;
	private String storyTokenValue;

	private String uploadTokenId;
	private String uploadTokenSite;
	private String uploadTokenUrl;

	public String getStoryTokenName() {
		return storyTokenName;
	}

	public void setStoryTokenName(String storyTokenName) {
		this.storyTokenName = storyTokenName;
	}

	public String getStoryTokenNameField() {
		return storyTokenNameField;
	}

	/**
	 * Stores into storyTokenNameField, which is separate from storyTokenName.
	 */
	public void setStoryTokenNameField(String storyNameToken) {
		this.storyTokenNameField = storyNameToken;
	}

	public String getStoryTokenValue() {
		return storyTokenValue;
	}

	public void setStoryTokenValue(String storyTokenValue) {
		this.storyTokenValue = storyTokenValue;
	}

	public String getUploadTokenId() {
		return uploadTokenId;
	}

	public void setUploadTokenId(String uploadTokenId) {
		this.uploadTokenId = uploadTokenId;
	}

	public String getUploadTokenSite() {
		return uploadTokenSite;
	}

	public void setUploadTokenSite(String uploadTokenSite) {
		this.uploadTokenSite = uploadTokenSite;
	}

	public String getUploadTokenUrl() {
		return uploadTokenUrl;
	}

	public void setUploadTokenUrl(String uploadTokenUrl) {
		this.uploadTokenUrl = uploadTokenUrl;
	}

	@Override
	public String toString() {
		// Builds one labelled line per field; storyTokenNameField is left out, and unset fields
		// print as the text null.
		return "iReport Start Response:" + "\nstory-token name: " + storyTokenName + "\nstory-token value: " + storyTokenValue + "\nupload-token id: " + uploadTokenId + "\nupload-token site: " + uploadTokenSite
				+ "\nupload-token url: " + uploadTokenUrl;
	}
}
