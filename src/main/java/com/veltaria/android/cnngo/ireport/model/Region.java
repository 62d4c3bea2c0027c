/*
 * Editions whose keys name the per-region arrays in the feed config; parsing skips UNKNOWN.
 */
package com.veltaria.android.cnngo.ireport.model;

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
