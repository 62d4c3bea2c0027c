/*
 * Callbacks that GeoCoder fires with a geocoded zip, city and country, or on failure.
 */
package com.veltaria.android.cnngo.ireport.service;

public interface GeoCoderListener {
    public void processResult(String zipCode, String city, String country);

    public void onGeocodingFailed();

}
