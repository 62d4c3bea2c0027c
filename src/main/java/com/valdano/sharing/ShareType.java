package com.valdano.sharing;

/**
 * The ways to share; SharingActivity gets one by its name() in an Intent extra.
 */
public enum ShareType {
    FACEBOOK, TWITTER, EMAIL
}
