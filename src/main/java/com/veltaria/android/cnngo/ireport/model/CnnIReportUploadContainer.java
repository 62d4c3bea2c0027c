/*
 * Holds one report's ten text fields and its ordered list of files, and turns it into a Parcel and
 * back so it can ride in an Intent. writeToParcel writes the strings and then the file list. The
 * private parcel constructor, reached through CREATOR, reads them back in that same order, and
 * CnnIReportFile.CREATOR rebuilds each file.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole report: its metadata and its files. CnnIReportUploadActivity hands it to
 * CnnIReportService as the Intent extra "report".
 */
public class CnnIReportUploadContainer implements Parcelable {
	private String subject;
	private String description;
	private String topicId;
	private String tags;
	private String claimNumber;
	private String locationLatitude;
	private String locationLongitude;
	private String email;
	private String phone;
	private String name;
	/**
	 * Built here, before any constructor runs, so getFiles never returns null and the parcel
	 * constructor has a list for readTypedList to fill.
	 */
	private List<CnnIReportFile> files = new ArrayList<CnnIReportFile>();

	public CnnIReportUploadContainer() {
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getTags() {
		return tags;
	}

	public String getClaimNumber() {
		return claimNumber;
	}

	public String getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(String locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public String getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(String locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Appends without checking for null or duplicates, and the adding order survives a parcel
	 * round trip.
	 */
	public void addFile(CnnIReportFile file) {
		files.add(file);
	}

	/**
	 * Never null; empty until a file is added.
	 */
	public List<CnnIReportFile> getFiles() {
		// Returns the live list, not a copy, so a caller that adds or removes entries changes this
		// report.
		return files;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads in this order.
		dest.writeString(subject);
		dest.writeString(description);
		dest.writeString(topicId);
		dest.writeString(tags);
		dest.writeString(claimNumber);
		dest.writeString(locationLatitude);
		dest.writeString(locationLongitude);
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeString(name);
		// Writes the file count, then each file through its own writeToParcel with no class name,
		// which is why the reading side must pass CnnIReportFile.CREATOR.
		dest.writeTypedList(files);
	}

	/**
	 * Reads must follow writeToParcel field for field. All ten are strings, so a swapped pair
	 * would not fail but would quietly move, say, the email into the phone field.
	 */
	private CnnIReportUploadContainer(Parcel source) {
		subject = source.readString();
		description = source.readString();
		topicId = source.readString();
		tags = source.readString();
		claimNumber = source.readString();
		locationLatitude = source.readString();
		locationLongitude = source.readString();
		email = source.readString();
		phone = source.readString();
		name = source.readString();
		source.readTypedList(files, CnnIReportFile.CREATOR);
	}

	public static final Parcelable.Creator<CnnIReportUploadContainer> CREATOR = new Parcelable.Creator<CnnIReportUploadContainer>() {
		@Override
		public CnnIReportUploadContainer createFromParcel(Parcel source) {
			return new CnnIReportUploadContainer(source);
		}

		@Override
		public CnnIReportUploadContainer[] newArray(int size) {
			return new CnnIReportUploadContainer[size];
		}
	};
}
