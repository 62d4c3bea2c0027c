package com.veltaria.android.cnngo.ireport.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class retrieves a user's current geocoordinates and obtains, from the geocoding service, their current city, and zip code. It is
 * designed to store the zip code and city in shared preferences, as well as the current country they are in. It also supports
 * listener-style callback for asynchronous retrieval of the result.
 */
public class GeoCoder {

    private static final String TAG = "GeoCoder";
    /**
     * Last stored numeric zip code for user
     **/
    public static final String KEY_CURRENT_ZIP_CODE = "currentZipcode";
    /**
     * Last stored city name for user
     **/
    public static final String KEY_CURRENT_CITY = "currentCity";
    /**
     * Last stored country by name for user
     **/
    public static final String KEY_CURRENT_COUNTRY = "currentCountry";
    /**
     * Last stored country by ISO code for user
     **/
    public static final String KEY_CURRENT_COUNTRY_CODE = "currentCountryCode";
    /**
     * Handler message ID for receiving a successful geocoding operation
     **/
    private static final int GEO_CODING_COMPLETE = 1;
    /**
     * Handler message ID for receiving a failed geocoding operation
     **/
    private static final int GEO_CODING_FAILED = -1;
    /**
     * Minimum time between location updates
     **/
    private static final long LOCATION_TIMEOUT = 600000; // milliseconds
    /**
     * Minimum distance of location change between location updates
     */
    private static final float LOCATION_DISTANCE_THRESHOLD = 1600f; //meters

    /**
     * Stays null until getCurrentLoc runs; pauseUpdates relies on that check.
     */
    private LocationManager mLocationManager;

    private Context mContext = null;

    private GeoCoderListener mCallbackListener = null;

    /**
     * Handler for receiving outcome messages from GeoCoder operation
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            Log.d(TAG, "Got handleMessage() - " + what);

            switch (what) {
                case GEO_CODING_COMPLETE:
                    Bundle msgData = msg.getData();
                    if (msgData != null) {
                        String zip = msgData.getString("postalCode");
                        String city = msgData.getString("city");
                        String country = msgData.getString("country");
                        // Notify listener if valid
                        if (mCallbackListener != null) {
                            // The country code is saved to preferences but never passed to the
                            // listener.
                            mCallbackListener.processResult(zip, city, country);
                        }
                    }
                    break;
                case GEO_CODING_FAILED:
                    // With no listener set, a failure is dropped and nothing is logged.
                    if (mCallbackListener != null) {
                        mCallbackListener.onGeocodingFailed();
                        Log.d(TAG, "Geocoding Failed");
                    }
                    break;
            }
        }
    };

    /**
     * Must be constructed on a thread with a Looper, since mHandler binds to the constructing
     * thread; all listener callbacks arrive on that thread.
     */
    public GeoCoder(Context context) {
        this.mContext = context;
    }

    /**
     * The listener current when a message is handled is the one called, so a listener set after a
     * request still receives its outcome.
     */
    public void setListener(GeoCoderListener listener) {
        this.mCallbackListener = listener;
    }

    /**
     * Requests location updates from the network provider; the first update triggers geocoding.
     * If the network provider is disabled, the listener is notified of a failure.
     */
    public void getCurrentLoc() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        /** Retrieve network location */
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // The 10 minute and 1600 m thresholds only limit updates while registered;
            // locationListener unregisters after its first fix, so each call yields at most one
            // geocoding run.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_TIMEOUT, LOCATION_DISTANCE_THRESHOLD, this.locationListener);
        }
        /** Network provider unavailable */
        else {
            // Failure is posted rather than called directly, so the listener is always called
            // later from the handler, never from inside getCurrentLoc.
            Message msg = Message.obtain(mHandler);
            msg.what = GEO_CODING_FAILED;
            msg.sendToTarget();
        }
    }

    public void pauseUpdates() {
        // Does nothing if getCurrentLoc has never run.
        if (mLocationManager != null) mLocationManager.removeUpdates(this.locationListener);

    }


    /**
     * Listener for receiving an updated location, which is then geocoded
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            // Unregistering first makes this a one-shot fix; further updates would each start
            // another geocoding task.
            mLocationManager.removeUpdates(this);

            double lat = location.getLatitude();
            double lng = location.getLongitude();

            // Latitude must be at index 0 and longitude at index 1, the order doInBackground reads
            // them in.
            ArrayList<Double> coordinates = new ArrayList<>(2);
            coordinates.add(lat);
            coordinates.add(lng);

            /** To be sent through asynctask */
            new GeoCodingTask(mContext).execute(coordinates);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * This task is designed to run an asynchronous operation to provide the updated zipcode, city,
     * and country by client-side geocoding using the Geocoder library provided by Android.
     */

    private class GeoCodingTask extends AsyncTask<ArrayList<Double>, Void, Address> {

        protected Context mContext = null;

        public GeoCodingTask(Context ctx) {
            super();
            this.mContext = ctx;
        }

        @Override
        protected void onPostExecute(Address result) {
            // Runs on the main thread; the outcome reaches the listener through mHandler.
            Message msg = Message.obtain(mHandler);

            if (result != null) {
                msg.what = GEO_CODING_COMPLETE;

                String zipCode = result.getPostalCode();
                String city = result.getLocality();
                String country = result.getCountryName();
                String countryCode = result.getCountryCode();

                Bundle data = new Bundle();
                data.putString("postalCode", zipCode);
                data.putString("city", city);
                data.putString("country", country);
                msg.setData(data);

                // Preferences are written before the message is sent, so they are already updated
                // when the listener runs.
                persistInSharedPreferences(zipCode, city, country, countryCode);

            } else {
                msg.what = GEO_CODING_FAILED;
            }
            msg.sendToTarget();
        }

        /**
         * Helper method for setting property in shared preferences
         *
         * @param zipcode     zip code for user
         * @param city        city name for user
         * @param countryName country name for user
         * @param countryCode country code for user
         */
        private void persistInSharedPreferences(String zipcode, String city, String countryName, String countryCode) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            sharedPreferencesEditor.putString(KEY_CURRENT_ZIP_CODE, zipcode);
            sharedPreferencesEditor.putString(KEY_CURRENT_CITY, city);
            sharedPreferencesEditor.putString(KEY_CURRENT_COUNTRY, countryName);
            sharedPreferencesEditor.putString(KEY_CURRENT_COUNTRY_CODE, countryCode);
            // commit writes synchronously on the calling thread, which is the main thread here and
            // the background thread in the last-known-location fallback.
            sharedPreferencesEditor.commit();

            Log.i(TAG, "Current zip code: " + zipcode);
            Log.i(TAG, "Current city: " + city);
            Log.i(TAG, "Current country name: " + countryName);
            Log.i(TAG, "Current country code: " + countryCode);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Address doInBackground(ArrayList<Double>... positions) {
            Address reverseGeocodeLocation = null;

            Geocoder geoCoder = new Geocoder(mContext);
            List<Address> addresses = null;
            Address address = null;
            int attemptsCount = 0;

            // Only the first coordinate list is used.
            ArrayList<Double> coordinates = positions[0];

            double lat = coordinates.get(0);
            double lng = coordinates.get(1);
            // Up to three attempts, logged as 1, 2 and 3; an empty result or IOException moves
            // straight to the next attempt with no delay.
            while (attemptsCount++ < 3) {
                Log.d(TAG, "GEOCODING attempt " + attemptsCount + " " + lat + ", " + lng);
                try {
                    addresses = geoCoder.getFromLocation(lat, lng, 1);
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0);
                        break; // We found one!
                    }
                } catch (IOException e) {
                    String message = "Location could not be determined.  Will attempt to retrieve last known location instead for ad tags only.";
                    Log.w(TAG, message);
                }
            }

            // The fallback runs only after all three attempts found no address.
            if (address == null) {
                Location lastGoodLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastGoodLocation != null) {
                    lat = lastGoodLocation.getLatitude();
                    lng = lastGoodLocation.getLongitude();

                    // Retry geocoding based on the last known location; the result is only stored
                    // in preferences and the task still reports a failure.
                    try {
                        addresses = geoCoder.getFromLocation(lat, lng, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address lastKnownAddress = addresses.get(0);
                            String zipCode = lastKnownAddress.getPostalCode();
                            String city = lastKnownAddress.getLocality();
                            String countryName = lastKnownAddress.getCountryName();
                            String countryCode = lastKnownAddress.getCountryCode();

                            persistInSharedPreferences(zipCode, city, countryName, countryCode);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Location could not be determined.");
                    }
                }
            }

            reverseGeocodeLocation = address;

            return reverseGeocodeLocation;
        }
    }
}
