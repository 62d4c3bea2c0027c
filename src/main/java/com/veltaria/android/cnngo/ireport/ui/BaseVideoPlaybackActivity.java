package com.veltaria.android.cnngo.ireport.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.radio.IRadioPlayerControl;
import com.veltaria.android.cnngo.ireport.radio.RadioPlayerBinder;
import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.valdano.ad.ui.SlateAdDisplayActivity;

/**
 * Abstract base class that takes care of common functionality of the Video Playback Activity
 * <p>
 * The current position of the video is saved on onPause and used on onResume in order to
 * continue where it left off.
 * <p>
 * 
 */
abstract class BaseVideoPlaybackActivity
    extends BaseActivity
    implements DynamicVideoView.DynamicVideoViewListener
{
  private static final String TAG = CnnLog.getTag(BaseVideoPlaybackActivity.class);
  private static final int SLATE_AD_DISPLAY_REQUEST_RESULT_CODE = 1;
  protected String mVideoUrl = null;
  protected DynamicVideoView mVideoView;
  private int mCurrentPosition;
  protected FeedSpace feedSpace;
  
  private RadioPlayerServiceConnection conn = new RadioPlayerServiceConnection(); 

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);
    setupVideoPlayerView();
    
    /**
     * Get FeedSpace referenced in the Intent Extras
     * 
     */
    if(feedSpace == null) {
        Intent i = getIntent();
        feedSpace = FeedManager.getFeedSpace(i.getExtras().getString("feedSpace"), UserProfile.sharedInstance().getCurrentRegion());
    }

    // flip to full screen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Start the ad display activity for the pre-roll
    Intent slateAdActivityIntent = new Intent(this, SlateAdDisplayActivity.class);
    startActivityForResult(slateAdActivityIntent, SLATE_AD_DISPLAY_REQUEST_RESULT_CODE);

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if( this.mVideoView != null ) {
      showDialog(DIALOG_LOADING);
      // onPause stops playback and releases the player, so the video is opened again.
      prepareVideo(this.mVideoUrl);
      this.mVideoView.seekTo(this.mCurrentPosition);
      this.mVideoView.start();
    }
  }

  /**
   * Save the total position The current position gets obtained and also the video gets paused when
   * onPause is called.
   * 
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    if( this.mVideoView != null ) {
      this.mCurrentPosition = this.mVideoView.getCurrentPosition();
      mVideoView.pause();
      this.mVideoView.stopPlayback();
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if( this.mVideoView != null ) {
      mVideoView.pause();
      this.mVideoView.stopPlayback();
    }
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent resultIntent )
  {
    super.onActivityResult(requestCode, resultCode, resultIntent);
    switch( requestCode ) {
      case SLATE_AD_DISPLAY_REQUEST_RESULT_CODE:
        switch( resultCode ) {
          case RESULT_OK:
            break;
          default:
            finish();
        }
        break;
      default:
        // Do nothing
        break;
    }
  }

  /**
   * Customize the view and instantiate the video
   * 
   * Show spinner, instantiate the video view, set up the controller for managing playing,
   * pausing, skipping, set the on prepared listener and display the video view
   * 
   */
  private void setupVideoPlayerView()
  {
    showDialog(DIALOG_LOADING);
    this.mVideoView = new DynamicVideoView(this, this);
    this.mVideoView.setMediaController(new MediaController(this));

    /**
     * Start the video View once it is prepared
     */
    this.mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared( MediaPlayer mp )
      {
        removeDialog(DIALOG_LOADING);
        mVideoView.start();
      }
    });

    // Display the video view
    setContentView(this.mVideoView);

    // Run special set ups from other classes that extend this one
    setUp();
  }
  
  @Override
  protected void setupActionTitle() {
 	 final ImageView imvtitle = (ImageView) findViewById(R.id.actionbar_imv_title);
 	 imvtitle.setImageResource(R.drawable.header_logo_videos); 
  }

  /**
   * Sets the video path to attempt to prepare the video for playback The video view
   * will automatically start once it's prepared
   * 
   * @param vidoUrl
   */
  protected void prepareVideo( String vidoUrl )
  {
    if( vidoUrl != null ) {
      this.mVideoView.setVideoPath(vidoUrl);
    }

  }

  @Override
  protected void onSaveInstanceState( Bundle bundle )
  {
    super.onSaveInstanceState(bundle);
    bundle.putInt("current_pos", this.mCurrentPosition);
  }

  @Override
  protected void onRestoreInstanceState( Bundle bundle )
  {
    super.onRestoreInstanceState(bundle);
    this.mCurrentPosition = bundle.getInt("current_pos");
  }

  protected abstract void setUp();
  
  /*
   * Stops the radio player if it is playing once its service is connected
   */
  class RadioPlayerServiceConnection implements ServiceConnection {
	  @Override
	  public void onServiceConnected(ComponentName name, IBinder service) {
		  RadioPlayerBinder binder = (RadioPlayerBinder) service;
		  IRadioPlayerControl control = binder.getRadioPlayerControl();
		  try {
			  if (control.isPlaying() == true){
				  control.stopEpisode();
			  }
		  } catch (Exception e ){
		  } 
	  }
	  
	  @Override
	  public void onServiceDisconnected(ComponentName name) {
	  }
  };
}
