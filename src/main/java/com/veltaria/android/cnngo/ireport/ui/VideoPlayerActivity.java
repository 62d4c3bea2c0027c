/*
 * Plays full screen and in landscape, with a media controller, the video whose URI string arrives
 * in the KEY_VIDEO extra. A "Loading" dialog stays up until the player is prepared or reports an
 * error. onCreate only wires up the view and the listeners; playback begins in onResume, which
 * sets the URI and starts the video. onPause saves the position and stops playback, and the next
 * onResume seeks back to that position. When the video ends, the activity closes.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.veltaria.android.cnngo.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener {
    public static final String KEY_VIDEO = "key_video";

    public static final String TAG = "VideoPlayer";

    private String path;

    private Uri mUri;

    private ProgressDialog dialog;

    private VideoView mVideoView;

    private MediaController mMediaController;

    /**
     * -1 means there is no position to restore. onPause sets it, and onResume clears it again once
     * it has seeked.
     */
    private int mPositionWhenPaused = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag and the no-title feature are applied before setContentView, because
        // window features must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);
        // The dialog is shown here and dismissed by onPrepared, onError or onDestroy, whichever
        // runs first.
        dialog = ProgressDialog.show(this, null, "Loading");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        path = this.getIntent().getStringExtra(KEY_VIDEO);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mUri = Uri.parse(path);

        // Create media controller
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);

        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();

        Log.d(TAG, "OnStop: mPositionWhenPaused = " + mPositionWhenPaused);
        Log.d(TAG, "OnStop: getDuration  = " + mVideoView.getDuration());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The URI is set again on every resume because onPause stops playback and releases the
        // player.
        mVideoView.setVideoURI(mUri);
        mVideoView.start();

        // The seek runs right after start, so a resumed video continues from where it was paused.
        // On the first resume the value is still -1, so playback starts from the beginning.
        if (mPositionWhenPaused >= 0) {
            mVideoView.seekTo(mPositionWhenPaused);
            mPositionWhenPaused = -1;
        }

        super.onResume();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Returning false leaves the error to VideoView's own default handling.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the loading dialog from outliving the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d(TAG, "onVideoSizeChanged");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        // No null check is needed because onCreate creates the dialog before any listener is
        // registered.
        dialog.dismiss();
    }
}
