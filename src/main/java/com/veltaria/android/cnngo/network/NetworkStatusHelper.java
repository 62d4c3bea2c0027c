/*
 * Reports whether the device's active network is Wi-Fi or mobile data and connected, through one
 * shared, eagerly created instance. Each check gets the ConnectivityManager from the given Context
 * and inspects only the active network, and isNetworkConnected combines the mobile and Wi-Fi
 * checks.
 */
package com.veltaria.android.cnngo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusHelper {  
    private static NetworkStatusHelper instance = new NetworkStatusHelper();  
      
    public static NetworkStatusHelper getInstance() {  
        if (instance == null) {  
            instance = new NetworkStatusHelper();  
        }  
        return instance;  
    }   
      
    public boolean isWifiConnected(Context ctx) {  
        ConnectivityManager connManager = (ConnectivityManager) ctx  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = connManager.getActiveNetworkInfo();  
        // With no active network this returns false instead of calling getType on null.
        if (info == null) {  
            return false;  
        }  
        int netType = info.getType();  
        if (netType == ConnectivityManager.TYPE_WIFI) {  
            return info.isConnected();  
        }  
        return false;  
    }  
  
    public boolean isMobileConnected(Context ctx) {  
        ConnectivityManager connManager = (ConnectivityManager) ctx  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = connManager.getActiveNetworkInfo();  
        if (info == null) {  
            return false;  
        }  
        int netType = info.getType();  
        if (netType == ConnectivityManager.TYPE_MOBILE) {  
            return info.isConnected();  
        }  
        return false;  
    }  
      
    public boolean isNetworkConnected(Context ctx) {  
        // Any other active network type, such as Ethernet, makes both checks false.
        if(isMobileConnected(ctx) || isWifiConnected(ctx)) {
            return true;   
        }  
        return false;     
    }  
}
