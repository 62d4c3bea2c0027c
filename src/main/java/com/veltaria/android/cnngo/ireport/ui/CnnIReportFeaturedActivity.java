/*
 * Shows the featured iReport feed by filling in the hooks of NewsFeedActivity: its layout and list
 * view, the IREPORT_FEATURED feed space, and no tab row, action bar or title. onCreate names the
 * page "Featured" in TallavexHelper and builds the item click listener. When the base class builds
 * an intent, addCustomIntentValues adds the ad rollup and ad section of the feed at
 * selectedScreen.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.veltaria.android.cnngo.ireport.model.FeedManager;

public class CnnIReportFeaturedActivity extends NewsFeedActivity {
    private static final String LOG_TAG = "CnnIReportFeaturedActivity";
    
    NewsFeedItemClickListener mOnItemClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
     	TallavexHelper.currentPageTallavexName = "Featured";
     	
 		// The listener is built once and returned for every selectedScreen, so all screens share
 		// it. Its override records in TallavexHelper.wentIntoStory whether the user opened a story.
 		mOnItemClickListener = new NewsFeedItemClickListener(this, 0) {
 			@Override
 			protected void setUserOpenedStory(boolean v) {
 				TallavexHelper.wentIntoStory = v;
 			}
 		};
	}
	
	@Override
	protected NewsFeedItemClickListener getNewsFeedItemClickListener(int selectedScreen) {
		return mOnItemClickListener;
	}
	
	@Override
	protected void setupActionTitle() {
		// no title
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_ireport_featured;
	}
	
	@Override
	protected int getWorkspaceResourceId() {
		return R.id.list_view_ireport_featured;
	}
	
	@Override
	protected boolean usesTabRow() {
		return false;
	}

	@Override
	protected boolean usesActionBar() {
		return false;
	}
	
	@Override
	protected String getFeedSpaceName() {
		return FeedManager.IREPORT_FEATURED;
	}

	@Override
	protected void addCustomIntentValues(Intent intent) {
		// The base class's extras go in first, then the two ad values for the current feed are
		// added on top.
		super.addCustomIntentValues(intent);
		
		// selectedScreen indexes straight into the feeds() array, so it must lie within that
		// array's bounds.
		CnnNewsFeed feedCategory = feedSpace.feeds()[selectedScreen];
		String adRollup = feedCategory.getAdRollup();
		String adSection = feedCategory.getAdSection();
	
		intent.putExtra("adRollup", adRollup);
		intent.putExtra("adSection", adSection);
	}

	@Override
	protected String getCnnComponentName() {
		return "iReport";
	}
}
