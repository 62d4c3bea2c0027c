package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

/**
 * Splash ad item
 * <flight>
 *      <type>image</type>
 *      <path>...</path>
 *      <width>320</width>
 *      <height>480</height>
 *  </flight>
 */
public class SplashADItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String type;

    public String path;
    /**
     * Width and height are strings, e.g. "320" and "480" as in the sample above.
     */
    public String height;
    public String width;

}
