package com.veltaria.android.cnngo.ireport.model;

/**
 * The answer to one file upload: its status, timestamp and error message.
 */
public class CnnIReportUploadResponse {
	private String status;
	private String timestamp;
	private String errorMessage;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
