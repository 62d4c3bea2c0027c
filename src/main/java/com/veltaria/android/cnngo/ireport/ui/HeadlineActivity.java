package com.veltaria.android.cnngo.ireport.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.service.FetchAdRegionTask;
import com.veltaria.android.cnngo.ireport.service.GeoCoder;
import com.valdano.ad.HouseAdManager;

/**
 * This class drives the streaming of headline news from the back-end. This is the on-panel
 * activity that drives the feed engine to populate the feed items into the UI.
 * 
 */
public class HeadlineActivity extends NewsFeedActivity implements FetchAdRegionTask.OnAdRegionChangedListener {

  private static final String LOG_TAG = "HeadlineActivity";

  /** A single id for progress dialog. Useful to keep track of the dialog in UI. */
  private static final int PROGRESS_DIALOG_ID = 0;

  /** Use to display async. progress to indicate to the user that activity is busy. */
  private static ProgressDialog progressDialog = null;

  // The geo-coder for GPS lookup.
  private GeoCoder geocoder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(LOG_TAG, "onCreate");

    super.onCreate(savedInstanceState);

    // While the ad region is still unknown, make sure the user is connected to the internet
    // and fetch the ad region asynchronously.
    if (UserProfile.sharedInstance().getAdRegion() == Region.UNKNOWN) {
      if (!haveInternet()) {
        Toast noInternet = Toast.makeText(this, "You must be connected to the Internet to "
            + "initialize this app. Exiting.", Toast.LENGTH_LONG);
        noInternet.setGravity(Gravity.CENTER, 0, 0);
        noInternet.show();
        finish();
        return;
      }
      // The task reports back through onAdRegionChanged, which closes the dialog and then either
      // subscribes or finishes.
      new FetchAdRegionTask(this, this).execute();

      // Show an indeterminate progress dialog. This should disappear once
      // |onAdRegionChanged| is called.
      showDialog(PROGRESS_DIALOG_ID);

      // Also start the location lookup.
      geocoder = new GeoCoder(this);
      geocoder.getCurrentLoc();
    }

    // If connected to the internet, refresh the house ads
    if (haveInternet()) {
      HouseAdManager.refreshHouseAds(this);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case PROGRESS_DIALOG_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cnn_headline_init_progress_message));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it before the region is known; only
        // closeDialog removes it.
        progressDialog.setCancelable(false);
        // Kept in a static field so closeDialog can reach the dialog created here.
        HeadlineActivity.progressDialog = progressDialog;
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Closes the dialog if open.
   */
  private synchronized void closeDialog() {
    // Does nothing when no dialog is showing, so it can be called more than once.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  protected void setupActionTitle() {
    ImageView logo = ((ImageView) findViewById(R.id.actionbar_imv_title));
    logo.setImageResource(R.drawable.header_logo_headlines);
  }

  @Override
  protected int getContentViewResourceId() {
    return R.layout.activity_headlines;
  }
  
  @Override
  protected int getWorkspaceResourceId(){
	  return R.id.list_view_headlines;
  }

  @Override
  protected boolean usesTabRow() {
    return true;
  }

  @Override
  protected boolean usesActionBar() {
    return true;
  }

  @Override
  protected String getFeedSpaceName() {
    return FeedManager.HEADLINES;
  }

  @Override
  protected String getCnnComponentName() {
    return "Headlines";
  }

  @Override
  public void onAdRegionChanged() {
    closeDialog();

    currentEdition = UserProfile.sharedInstance().getCurrentRegion();
    // A region that is still unknown after the fetch leaves nothing to subscribe to, so the
    // activity ends.
    if (currentEdition == Region.UNKNOWN) {
      Toast failedToFetchRegion = Toast.makeText(this, "Failed to initialize the app. Exiting.",
          Toast.LENGTH_LONG);
      failedToFetchRegion.setGravity(Gravity.CENTER, 0, 0);
      failedToFetchRegion.show();
      finish();
    } else {

      // Subscribe for the feed for the region fetched.
      FeedManager.subscribe(getFeedSpaceName(), currentEdition, this);

      // Activate the selected screen if the feed space is already available.
      if (feedSpace != null) {
        feedSpace.activate(selectedScreen);
      }

      // Only ask for push notification permission while the activity is not finishing.
      if (!isFinishing()) {
        askForPushNotificationPermission();
      }
    }
  }

  @Override
  protected void onDestroy() {

    // Close the async. geo-coding resources.
    if (geocoder != null) {
      // geocoder is only created on the unknown-region path of onCreate, hence the null check.
      geocoder.pauseUpdates();
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Every resume forces the Domestic edition and then hands off to CnnIReportTabActivity,
    // finishing this activity.
    Region region = UserProfile.sharedInstance().getCurrentRegion();
	if (Region.DOMESTIC != region) {
		UserProfile.sharedInstance().setCurrentRegion(Region.DOMESTIC);
		Log.i("CNNGo", "Current edition is " + UserProfile.sharedInstance().getCurrentRegion());		
	}
	
	Intent intent = new Intent();
	// CLEAR_TOP with SINGLE_TOP reuses an existing tab activity in the task instead of stacking a
	// new one.
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	intent.setClass(this, CnnIReportTabActivity.class);
	startActivity(intent);
	finish();
  }
}
