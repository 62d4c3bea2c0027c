/*
 * Shows a full-screen image whose URL arrives in the AdManager.EXPANDED_STATIC_TAG extra, loading
 * it into the layout's image view with an HttpBitmapLoadTask started in onCreate. HttpManager is
 * started on each resume and stopped on each pause, so its lifetime follows the activity's
 * foreground period.
 */
package com.valdano.ad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.valdano.ad.AdManager;
import com.valdano.ad.R;
import com.lanvenix.http.HttpBitmapLoadTask;
import com.lanvenix.http.HttpManager;
import com.lanvenix.http.IHttpManagerDelegate;

public class ExpandedStaticAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		setContentView(R.layout.ad_expanded_static_view);
		
		Intent intent = getIntent();
		String expandedStaticAdUrl = intent.getStringExtra(AdManager.EXPANDED_STATIC_TAG);
		ImageView expandedStaticAdImageView = (ImageView) findViewById(R.id.expanded_static_view);
		new HttpBitmapLoadTask(expandedStaticAdUrl, expandedStaticAdImageView).execute();
	}

	@Override
	protected void onPause() {
		HttpManager.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cast requires the Application class to implement IHttpManagerDelegate; otherwise
		// resuming throws ClassCastException.
		HttpManager.init(this.getApplicationContext(), (IHttpManagerDelegate) this.getApplication());
	}

}
