package com.veltaria.android.cnngo.bean;

import java.io.Serializable;

public class Taxonomy implements Serializable {
    private static final long serialVersionUID = 1L;
    //response field
    public String cityName;  //'Jakarta', 'Hong Kong', 'Beijing'
    public String typeName;  //'News', 'Pics', 'Sports'

}
