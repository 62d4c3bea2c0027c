package com.veltaria.android.cnngo.ireport.ui;

import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.github.droidfu.activities.BetterDefaultActivity;

/**
 * This class hooks the |FeedManager| service object to the lifecycle of this activity.
 * 
 */
public class FeedManagerLifeCycleActivity extends BetterDefaultActivity {

  @Override
  protected void onPause() {
    // Release happens before super.onPause and retain after super.onResume, so the FeedManager is
    // held only while the activity is resumed.
    FeedManager.release(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    FeedManager.retain(this);
  }
}
