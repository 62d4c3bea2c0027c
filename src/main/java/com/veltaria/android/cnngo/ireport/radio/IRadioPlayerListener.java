/*
 * Callbacks a radio player fires on episode start, errors and playlist end.
 */
package com.veltaria.android.cnngo.ireport.radio;

public interface IRadioPlayerListener {
    void onPlaylistCompletion();
    void onError();
    void onEpisodeStart();
}
