/*
 * A VideoView that reports playback starts and pauses to an optional listener given at
 * construction.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.widget.VideoView;

public class DynamicVideoView extends VideoView {

  private DynamicVideoViewListener mListener;

  public DynamicVideoView(Context context, DynamicVideoViewListener listener) {
    super(context);
    this.mListener = listener;
  }

  @Override
  public void pause() {
    if (mListener != null) {
      // Only real state changes are reported: pause only while playing and start only while not
      // playing, each before the call reaches VideoView.
      if (isPlaying()) mListener.videoViewDidPause();
    }
    super.pause();
  }

  @Override
  public void start() {
    if (mListener != null) {
      if (!isPlaying()) mListener.videoViewDidStart();
    }
    super.start();
  }

  // Notified when playback starts or pauses.
  public static interface DynamicVideoViewListener {
    void videoViewDidPause();
    void videoViewDidStart();
  }
}
