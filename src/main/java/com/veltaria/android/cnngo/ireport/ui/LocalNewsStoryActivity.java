/*
 * Loads the URL from the 'link_url' intent extra into the layout's web view. It then attaches a
 * WebViewClient whose two overrides only defer to the default behaviour.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.service.CnnLog;

/**
 * This class renders the local news story in a web-view.
 * 
 */
public class LocalNewsStoryActivity extends BaseActivity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_local_news);
    setupActionBar();
    Intent i = getIntent();
    // renderContent runs only when an intent is present, and before the client is attached. It
    // expects the extras bundle to hold the link.
    if (i != null) {
      renderContent(i);
    }
    
    // Set a web-view client so that navigation is done within the on-panel web-view.
    final WebView localNewsView = (WebView) findViewById(R.id.local_news_web_content);
    localNewsView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
      }
      
      @Override
      public void onLoadResource(WebView v, String url) {
        super.onLoadResource(v, url);
      }
    });
  }

  private void renderContent(Intent i) {
    Bundle extras = i.getExtras();
    // The extra is cast to String, so it must have been stored as a string. Its value is logged
    // before loading.
    String url = (String) extras.get("link_url");
    CnnLog.d("Loading local story: " + url);
    WebView webview = (WebView) findViewById(R.id.local_news_web_content);
    webview.loadUrl(url);
  }
}
