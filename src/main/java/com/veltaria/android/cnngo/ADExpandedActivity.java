/*
 * Shows an ad's expanded image full screen. The ad arrives as a serializable extra, the image is
 * fetched in the background, and tapping the image opens ADWebviewActivity with the same ad. A
 * loading dialog covers the fetch, and the header's right button is set up only once the image has
 * arrived.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;

public class ADExpandedActivity extends BaseActivity {
	
	private ADItem adItem;
	private ImageView expandedIV;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.transparent);
		
		
		expandedIV = (ImageView) findViewById(R.id.expanded);
		expandedIV.setOnClickListener(this);
		
		
		
		// adItem is assigned only in preLocalData; if it is still null here, the activity closes
		// at once.
		if (adItem != null) {
			
			initLoadingDialog();
			
			new AsyncServerTask(this) {

				@Override
				protected void doSuccess(Object result) {

					Bitmap bitmap = (Bitmap) result;
					expandedIV.setImageBitmap(bitmap);
					
					preHeader(false, false, null,
							getResources().getString(R.string.done), false);
					
					loadingDialog.cancel();
					
				}

				@Override
				protected void doFailed(Object result) {
					loadingDialog.cancel();
				}

				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException {
					
					// The expanded image is taken from the second entry of ad_images, so the ad
					// needs at least two images.
					return ImageService.getADImage(adItem.ad_images.get(1).expanded);
				}
			}.execute();
			
		} else {
			
			finish();
			
		}
		
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.expanded) {
			
			Intent intent = new Intent(this, ADWebviewActivity.class);
			intent.putExtra("key_ad", adItem);
			startActivity(intent);

			
		} else if (v.getId() == R.id.right_btn) {
			
			finish();
			
		}
		
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.expanded;
	}

	@Override
	protected void preLocalData() {
		Intent intent = this.getIntent();
		adItem = (ADItem) intent.getSerializableExtra("key_ad");
	}

	@Override
	protected void preRemoteData() {
	}
	
	 @Override
	protected void onRestart() {
		super.onRestart();
		
		// The default is true, so unless the intent carries key_ad as a boolean false, the
		// activity closes when it comes back into view, for example after ADWebviewActivity
		// relaunches it.
		boolean ad  = getIntent().getBooleanExtra("key_ad", true);
		if (ad) {
			finish();
		}
	}

}
