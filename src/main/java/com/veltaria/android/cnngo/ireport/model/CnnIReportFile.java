package com.veltaria.android.cnngo.ireport.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media file of a report. It travels inside a {@link CnnIReportUploadContainer} in the
 * Intent that starts the upload service.
 */
public class CnnIReportFile implements Parcelable {
	private String title;
	private String description;
	private Uri fileUri;
	private String mimeType;
	/**
	 * True for a file the app made itself; the service deletes such files after the upload.
	 */
	private boolean tempFile;

	public CnnIReportFile() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Uri getFileUri() {
		return fileUri;
	}

	public void setFileUri(Uri fileUri) {
		this.fileUri = fileUri;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isVideo() {
		return mimeType != null && mimeType.startsWith("video");
	}

	public boolean isTempFile() {
		return tempFile;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads in this order.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeParcelable(fileUri, flags);
		dest.writeString(mimeType);
		dest.writeInt(tempFile ? 1 : 0);
	}

	private CnnIReportFile(Parcel source) {
		title = source.readString();
		description = source.readString();
		fileUri = source.readParcelable(Uri.class.getClassLoader());
		mimeType = source.readString();
		tempFile = source.readInt() != 0;
	}

	public static final Parcelable.Creator<CnnIReportFile> CREATOR = new Parcelable.Creator<CnnIReportFile>() {
		@Override
		public CnnIReportFile createFromParcel(Parcel source) {
			return new CnnIReportFile(source);
		}

		@Override
		public CnnIReportFile[] newArray(int size) {
			return new CnnIReportFile[size];
		}
	};
}
