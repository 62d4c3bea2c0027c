package com.valdano.android.model;

/**
 * The ad region of the user. AdManager stores the constant's name in preferences and reads it back
 * with valueOf, so the names must not change.
 */
public enum Region {
    UNKNOWN("unknown"),
    DOMESTIC("domestic"),
    INTERNATIONAL("international");

    private String key;

    Region(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
