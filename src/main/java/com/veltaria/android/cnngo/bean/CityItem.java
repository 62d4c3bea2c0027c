/*
 * Serializable city entry with its key, display name and latest string as public fields.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

/**
 * City list item
 */
public class CityItem implements Serializable {
    private static final long serialVersionUID = 6753823967599890987L;

    public String city;
    public String latest;
    public String name;

}
