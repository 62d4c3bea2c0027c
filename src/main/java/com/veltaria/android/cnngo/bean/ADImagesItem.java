/*
 * Serializable record of one ad image; every attribute, sizes included, is kept as a string, and
 * ADItem holds a list of them.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

/**
 * AD with images
 */
public class ADImagesItem implements Serializable {
    private static final long serialVersionUID = -8306749569159993138L;

    public String expanded;
    public String height;
    public String path;
    public String size;
    public String type;
    public String width;
    public String click;
}
