package com.veltaria.android.cnngo.ireport.model;

/**
 * The answer to an upload finish: the new story's id and its claim number. A null story id means
 * the submission failed.
 */
public class CnnIReportSubmitResponse {
	private String storyId;
	private String claimNumber;

	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	public void setClaimNumber(String claimNumber) {
		this.claimNumber = claimNumber;
	}
}
