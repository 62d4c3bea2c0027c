/*
 * News-feed screen for the iReport assignments feed space. It supplies its layout, list view id
 * and feed space name to NewsFeedActivity and turns off the tab row and action bar. Every story
 * intent it sends is marked as an assignment, so the content screen offers submission. One click
 * listener, built in onCreate, serves all list positions and records in TallavexHelper whether a
 * story was opened.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.FeedManager;

public class CnnIReportAssignmentsActivity
    extends NewsFeedActivity
{

  private static final String LOG_TAG = "CnnIReportAssignmentsActivity";
  NewsFeedItemClickListener mOnItemClickListener;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {

    Log.d(LOG_TAG, "onCreate");
    super.onCreate(savedInstanceState);

    // Sets the page name TallavexHelper reports under.
    TallavexHelper.currentPageTallavexName = "Assignments";
    
    // custom listener records whether the user went into a story
    mOnItemClickListener = new NewsFeedItemClickListener(this, 0) {
      @Override
      protected void setUserOpenedStory(boolean value) {
        TallavexHelper.wentIntoStory = value;
      }
    };
  }
  
  @Override
  protected NewsFeedItemClickListener getNewsFeedItemClickListener(int position)
  { 	
    // The position is ignored; the one listener built in onCreate is returned for every row.
    return mOnItemClickListener;
  }

  @Override
  protected void setupActionTitle()
  {
    // No title for this activity

  }

  @Override
  protected int getContentViewResourceId()
  {
    return R.layout.activity_ireport_assignments;
  }

  @Override
  protected int getWorkspaceResourceId()
  {
    return R.id.list_view_ireport_assignments;
  }

  @Override
  protected boolean usesTabRow()
  {
    return false;
  }

  @Override
  protected boolean usesActionBar()
  {
    return false;
  }

  @Override
  protected String getFeedSpaceName()
  {
    return FeedManager.IREPORT_ASSIGNMENTS;
  }

  @Override
  protected void addCustomIntentValues( Intent intent )
  {
    super.addCustomIntentValues(intent);
    // Read by CnnIReportContentActivity in onCreate to switch on the submit link.
    intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, true);
  }

  @Override
  protected String getCnnComponentName()
  {
    return "iReport";
  }
}
