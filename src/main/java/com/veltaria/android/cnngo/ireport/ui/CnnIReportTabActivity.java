/*
 * Hosts the iReport section as three tabs, Featured, Assignments and Submit, each backed by its
 * own activity. A row of buttons switches tabs and marks the current one in red. onCreate must run
 * setupTabs before setupButtons, because the starting index read from the intent also picks the
 * initial red button. Callers choose the starting tab with the integer 'position' extra; the
 * upload screen passes 2 for Submit.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.utils.UIUtils;

public class CnnIReportTabActivity extends TabActivity {
	private Button mFeaturedBtn;
	private Button mAssingmentsBtn;
	private Button mSubmitBtn;
	/**
	 * The tab index taken from the 'position' extra. The values 0, 1 and 2 match the order in
	 * which setupTabs adds the tabs.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ireport_tab_controller);
		setupActionBar();
		setupTabs();
		setupButtons();
	}

	private void setupTabs() {
		final TabHost tabHost = getTabHost();

		TabHost.TabSpec spec1 = getTabHost().newTabSpec("Featured");	

		spec1.setIndicator("Featured", null);
		Intent intent = new Intent(this, CnnIReportFeaturedActivity.class);
		spec1.setContent(intent);

		TabHost.TabSpec spec2 = getTabHost().newTabSpec("Assignments");
		spec2.setIndicator("Assignments", null);
		intent = new Intent(this, CnnIReportAssignmentsActivity.class);
		spec2.setContent(intent);
		
		TabHost.TabSpec spec3 = getTabHost().newTabSpec("Submit");
		spec3.setIndicator("Submit", null);
		intent = new Intent(this, CnnIReportSubmitActivity.class);
		spec3.setContent(intent);

		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
		tabHost.addTab(spec3);
		
		Intent newIntent = getIntent();
		// Without the extra, the Featured tab (0) opens. A value outside 0 to 2 highlights no
		// button in setupButtons.
		index = newIntent.getIntExtra("position", 0);
		tabHost.setCurrentTab(index);
	}
	
	private void setupButtons(){
		mFeaturedBtn = (Button)findViewById(R.id.btn_features);
		mAssingmentsBtn = (Button)findViewById(R.id.btn_assignments);
		mSubmitBtn = (Button)findViewById(R.id.btn_submit);
		if(index == 0){
			mFeaturedBtn.setTextColor(Color.RED);
		}else if(index == 1){
			mAssingmentsBtn.setTextColor(Color.RED);
		}else if(index == 2){
			mSubmitBtn.setTextColor(Color.RED);
		}
	}
	
	private void setupActionBar() {
		
		((ImageView)findViewById(R.id.actionbar_imv_title)).setImageResource(R.drawable.header_logo_ireport);

		ImageButton mHomeButton = (ImageButton) findViewById(R.id.actionbar_btn_home);
		
		// The home button is looked up by id and wired only when the layout provides it.
		if (mHomeButton != null) {
			mHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UIUtils.goHome(CnnIReportTabActivity.this);				
				}
			});
		}
	}
	
	/**
	 * Each do* method takes a View so it can serve as a click handler. It switches the tab and
	 * repaints all three buttons, so exactly one stays red.
	 */
	public void doFeatured(View view){
		getTabHost().setCurrentTab(0);
		mFeaturedBtn.setTextColor(Color.RED);
		mAssingmentsBtn.setTextColor(Color.WHITE);
		mSubmitBtn.setTextColor(Color.WHITE);
	}
	
	public void doAssignments(View view){
		getTabHost().setCurrentTab(1);
		mFeaturedBtn.setTextColor(Color.WHITE);
		mAssingmentsBtn.setTextColor(Color.RED);
		mSubmitBtn.setTextColor(Color.WHITE);
	}
	
	public void doSubmit(View view){
		getTabHost().setCurrentTab(2);
		mFeaturedBtn.setTextColor(Color.WHITE);
		mAssingmentsBtn.setTextColor(Color.WHITE);
		mSubmitBtn.setTextColor(Color.RED);
	}
}
