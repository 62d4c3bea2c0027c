package com.lanvenix.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 
 * Shows Twitter's sign-in page (Twitter.TWITTER_AUTH_URL extra) in a WebView. When the page
 * redirects to the callback URL, TwitterCallbackActivity gets that URL and this activity closes.
 */
public class TwitterOAuthActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				if (url.startsWith(Twitter.CALLBACK_URL)) 
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), TwitterOAuthActivity.this, TwitterCallbackActivity.class));
					finish();
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(Twitter.TWITTER_AUTH_URL));
	}
}
