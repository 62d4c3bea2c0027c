/*
 * Serializable ad record pairing a flight id with its image entries; the list starts empty rather
 * than null.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ADItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String FlightID;
    public ArrayList<ADImagesItem> ad_images = new ArrayList<ADImagesItem>();
    
}
