package com.valdano.ad.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.valdano.ad.Ad;
import com.valdano.ad.AdManager;
import com.valdano.ad.IAd;

/**
 * Handles clicks in a list that AdListNewsItemAdapter fills: a click on an ad activates the ad
 * (in the size the adapter shows); a click on any other item goes to onContentItemClick.
 */
public abstract class AdListNewsItemClickListener implements AdapterView.OnItemClickListener {
	private Activity activity;

	public AdListNewsItemClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Ad) {
			AdManager.activateBannerAd(activity, (Ad) item, IAd.XX_LARGE);
		} else {
			onContentItemClick(parent, view, position, id);
		}
	}

	public abstract void onContentItemClick(AdapterView<?> parent, View view, int position, long id);
}
