/*
 * Opens an ad's click-through URL in a WebView with JavaScript on and keeps every followed link
 * inside the same view. A loading dialog is shown when a link is followed and hidden when the page
 * reports full progress. Back walks the page history before leaving, and the header's right button
 * returns to ADExpandedActivity.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltaria.android.cnngo.bean.ADItem;

public class ADWebviewActivity extends BaseActivity {
	
	private ADItem adItem;
	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		wv = (WebView) findViewById(R.id.wv);
		WebSettings settings=wv.getSettings();
		settings.setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
		    	// Returning true after loading the URL here keeps navigation in this WebView
		    	// rather than handing it to another app.
		    	loadingDialog.show();
		    	wv.loadUrl(url);
		        return true;
		    }
		});
		wv.setWebChromeClient(new WebChromeClient() {  
            @Override  
            public void onProgressChanged(WebView view, int newProgress) {
            	
            	
            		if (newProgress == 100) {

                		loadingDialog.hide();
                    }
                    super.onProgressChanged(view, newProgress); 
            }});
		
		// The click URL comes from the first ad_images entry, while ADExpandedActivity shows the
		// image of the second.
		wv.loadUrl(adItem.ad_images.get(0).click);
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.ad_webview;
	}

	@Override
	protected void preLocalData() {
		Intent intent = this.getIntent();
		adItem = (ADItem) intent.getSerializableExtra("key_ad");

		initLoadingDialog();
		preHeader(false, false, null,
				getResources().getString(R.string.done), false);
	}

	@Override
	protected void preRemoteData() {

	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.right_btn) {
			
			Intent intent = new Intent();    
	        // With CLEAR_TOP and SINGLE_TOP, an ADExpandedActivity already in the task is reused
	        // rather than stacked again, and that activity finishes itself in onRestart.
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);    
	        intent.setClass(this, ADExpandedActivity.class);    
	        intent.putExtra("key_ad", true);
			startActivity(intent); 
			finish();
			
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean handled;
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {  
	    	wv.goBack();  
	    	handled = true;
	    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	handled = true;
	    } else {
	    	handled = super.onKeyDown(keyCode, event);  
	    }
	    return handled;
	}  

}
