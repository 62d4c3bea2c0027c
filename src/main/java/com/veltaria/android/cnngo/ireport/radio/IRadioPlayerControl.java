/*
 * Declares the controls a radio player exposes: starting, stopping and stepping through episodes,
 * reporting the current episode and its progress, editing the upcoming queue, and registering one
 * listener for playback events.
 */
package com.veltaria.android.cnngo.ireport.radio;

import java.util.List;

public interface IRadioPlayerControl {

    void playEpisode();
    void stopEpisode();
    void playNextEpisode();
    void playPreviousEpisode();
    void rewindEpisode();

    RadioEpisode getNowPlaying();
    boolean isPlaying();
    boolean isCompleted();

    void changeEpisode(RadioEpisode episode);

    List<RadioEpisode> getUpcomingEpisodes();
    void addEpisodes(List<RadioEpisode> episodes);
    void deleteEpisode(RadioEpisode episode);

    void setRadioPlayerListener(IRadioPlayerListener listener);

    int getProgressMax();
	int getCurrentProgress();
	int getBufferProgress();
	int getDuration();

}
