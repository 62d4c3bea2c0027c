/*
 * Serializable gallery entry with big and small image paths, an attribution and a description.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

public class GalleryItem implements Serializable{
    private static final long serialVersionUID = 1L;
    public String bPath;
    public String sPath;
    public String attrib;
    public String description;
    
    /**
     * Prefers the big path; falls back to sPath, which may also be null.
     */
    public String getSuitablePath(){
        if(bPath != null) return bPath;
        return sPath;
    }
}
