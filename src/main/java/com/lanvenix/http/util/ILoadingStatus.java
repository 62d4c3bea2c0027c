/*
 * Load states shared by HttpPoller and ImageManager for tracking each request.
 */
package com.lanvenix.http.util;

public interface ILoadingStatus {
    public static final int NONE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int FAILED = 3;
}
