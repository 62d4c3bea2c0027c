/*
 * Holds one permission-name string constant, C2D_MESSAGE, in a nested permission class.
 */
package com.veltaria.android.cnngo;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.cnn.mobile.android.phone.permission.C2D_MESSAGE";
    }
}
