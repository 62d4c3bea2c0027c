/*
 * Serializable inline-image record with null checks used to decide whether the entry and its big
 * image can be used.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

public class InlineItem implements Serializable {
    private static final long serialVersionUID = 4828843582681683653L;
    //response field
    public String bigPath;
    public String fid;
    public String filename;
    public String path;//really image url
    
    /**
     * True only when all three required fields are set; bigPath is tested separately below.
     */
    public boolean isNotNull() {
        return fid != null && filename != null && path != null;
    }
    
    public boolean isBigPathNotNull() {
        return bigPath != null;
    }

    @Override
    public String toString() {
        return "InlineItem [bigPath=" + bigPath + ", fid=" + fid + ", filename=" + filename + ", path=" + path + "]";
    }
}
