/*
 * Callback with no arguments for a change in live video state.
 */
package com.veltaria.android.cnngo.ireport.model;

public interface ILiveVideoListener {
   public void onLiveVideoStateChange();

}
