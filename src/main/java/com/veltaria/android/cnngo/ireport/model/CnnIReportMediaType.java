/*
 * The two kinds of media a playlist item can hold.
 */
package com.veltaria.android.cnngo.ireport.model;

public enum CnnIReportMediaType {
    IMAGE, VIDEO
}
