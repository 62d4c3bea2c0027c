package com.veltaria.android.cnngo.ireport.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Hosts a stack of child activities in one window; the last entry in mSubActivities is the one on
 * screen.
 */
public class NestedActivityGroup extends ActivityGroup {

	private ArrayList<Hashtable<String, String>> mSubActivities;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSubActivities = new ArrayList<Hashtable<String, String>>();
	}
	
	/**
	 * The number of Activities currently running within this ActivityGroup.
	 * @return the number of sub-activities
	 */
	public int getSubActivityCount() {
		return mSubActivities.size();
	}
	
	/**
	 * Destroys every child and empties the stack, but leaves the current content view in place.
	 */
	public void clearAllSubActivities() {
		this.getLocalActivityManager().removeAllActivities();
		mSubActivities.clear();
	}
	
	/**
	 * The entry is added only after startActivity returns, so if starting the child throws, the
	 * stack stays unchanged.
	 */
	public void pushSubActivity(final Class<?> cls) {
		// Generate a unique string for the Activity so that even if we have multiple instances of the same Activity in our stack, they are uniquely identified with this Activity Group
		final String activityName = String.valueOf(System.currentTimeMillis());
		
		final Hashtable<String, String> subActivityInfo = new Hashtable<String, String>();
		subActivityInfo.put("activityName", activityName);
		subActivityInfo.put("className", cls.getName());
		
		final Intent nextIntent = new Intent(this, cls);
		final View view = this.getLocalActivityManager().startActivity(activityName, nextIntent).getDecorView();
		this.setContentView(view);
		mSubActivities.add(subActivityInfo);
	}
	
	/**
	 * Precondition: at least one sub-activity. On an empty stack, get(-1) throws.
	 */
	public void popSubActivity() {
		// Removes last Activity from the group
		int lastActIndex = mSubActivities.size() - 1;
		final String lastActivity = mSubActivities.get(lastActIndex).get("activityName").toString();
		this.getLocalActivityManager().destroyActivity(lastActivity, true);
		mSubActivities.remove(lastActIndex);
		
		// If there is still an Activity that is part of this group, fill the activity window with the previous Activity
		if(this.getSubActivityCount() > 0) {
			lastActIndex = mSubActivities.size() - 1;
			final Hashtable<String, String> subActivityInfo = mSubActivities.get(lastActIndex);
			final String activityName = subActivityInfo.get("activityName").toString();
			final String className = subActivityInfo.get("className").toString();
			
			try {
				final Class<?> activity = Class.forName(className);
				final Intent prevIntent = new Intent(this,activity);
				final View view = this.getLocalActivityManager().startActivity(activityName, prevIntent).getDecorView();
				this.setContentView(view);
			} catch (final ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
