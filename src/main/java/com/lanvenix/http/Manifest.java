/*
 * Defines a single permission-name string constant.
 */
package com.lanvenix.http;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
        "com.cnn.mobile.android.phone.permission.C2D_MESSAGE";
    }
}
