/*
 * Holds one parsed iReport playlist entry: its media type, a length and four URLs, all as plain
 * strings with a getter and setter each and no checks. CnnIReport reads it to choose a video URL
 * (the web2 file, only for VIDEO) and a hero image (the large image for VIDEO, or the low then
 * high bitrate file for IMAGE).
 */
package com.veltaria.android.cnngo.ireport.model;

/**
 * Contains the play list item for a particular story, media type, and URL to that media.
 * 
 */
public class CnnIReportPlaylistItem {
    /**
     * Null until set; CnnIReport compares it against the enum constants with ==, so a null type
     * counts as neither image nor video.
     */
    private CnnIReportMediaType mediaType;
    /**
     * Kept as the raw string, with no unit or parsing applied here.
     */
    private String length;
    private String lowBitrateFileUrlString;
    private String highBitrateFileUrlString;
    private String web2FileUrlString;
    private String videoLargeImageUrlString;

    public CnnIReportMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(CnnIReportMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getLength() {
        return this.length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getLowBitrateFileUrlString() {
        return this.lowBitrateFileUrlString;
    }

    public void setLowBitrateFileUrlString(String videoLowUrlString) {
        this.lowBitrateFileUrlString = videoLowUrlString;
    }

    public String getHighBitrateFileUrlString() {
        return this.highBitrateFileUrlString;
    }

    public void setHighBitrateFileUrlString(String videoHighUrlString) {
        this.highBitrateFileUrlString = videoHighUrlString;
    }

    public String getWeb2FileUrlString() {
        return this.web2FileUrlString;
    }

    public void setWeb2FileUrlString(String videoWeb2UrlString) {
        this.web2FileUrlString = videoWeb2UrlString;
    }

    public String getVideoLargeImageUrlString() {
        return videoLargeImageUrlString;
    }

    public void setVideoLargeImageUrlString(String videoLargeImageUrlString) {
        this.videoLargeImageUrlString = videoLargeImageUrlString;
    }
}
