/*
 * Serializable holder pairing a path string with a type string.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

public class ADCountItem implements Serializable{
    private static final long serialVersionUID = 1L;
    
    public String path;
    public String type;

}
