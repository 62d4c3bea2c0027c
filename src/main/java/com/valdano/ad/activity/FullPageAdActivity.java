package com.valdano.ad.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdano.ad.AdManager;

/**
 * This activity is to be used for displaying full page and inline ads. Ads will
 * be displayed using a webview, or optionally in an external browser.
 */

public class FullPageAdActivity extends Activity {
	private static final String LOG_TAG = "FullPageAdActivity";
	public static final String URL_TAG = "urlKey";
	public static final String INLINE_HTML = "InLineHtml";
	private WebView webView;
	private boolean externalBrowserLaunched;
	private boolean useExternalBrowser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		Intent intent = getIntent();
		useExternalBrowser = intent.getBooleanExtra(AdManager.USE_EXTERNAL_BROWSER_TAG, false);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		webView = createProgressBarWebView();
		setContentView(webView);
	}

	/**
	 * The extras are read on every resume, not only in onCreate. That is what lets
	 * handleExternalBrowser finish this activity when the user returns from the browser.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		// When both extras are present, INLINE_HTML takes precedence over URL_TAG.
		if (intent.getExtras() != null && intent.getExtras().get(INLINE_HTML) != null) {
			String inLineHtml = (String) intent.getExtras().get(INLINE_HTML);
			webView.loadData(inLineHtml, "text/html", "utf-8");
		} else if (intent.getExtras() != null && intent.getExtras().get(URL_TAG) != null) {
			String url = (String) intent.getExtras().get(URL_TAG);
			if (useExternalBrowser) {
				handleExternalBrowser(url);
			} else if (webView.getUrl() == null) {
				webView.loadUrl(url);
			}
		} else {
			Log.w(LOG_TAG,
					"URL_TAG and INLINE_HTML were not found.  A web page cannot be displayed.  Displaying last screen.");
			finish();
		}
	}

	/**
	 * This method will handle the case when it is desired to launch a browser
	 * outside of the app.
	 */
	private void handleExternalBrowser(String url) {
		// The first resume opens the browser. The next resume, on return from the browser,
		// finishes this activity so the user is not left on a blank page.
		if (!externalBrowserLaunched) {
			Intent adIntent = new Intent(Intent.ACTION_VIEW);
			adIntent.setData(Uri.parse(url));
			this.startActivity(adIntent);
			externalBrowserLaunched = true;
		} else {
			this.finish();
		}
	}

	private WebView createProgressBarWebView() {
		// Create the webView and attach it to the
		// containing view
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		// Attach the WebChromeClient. Yes this is required and works with
		// WebViewClient.
		webView.setWebChromeClient(new AdWebChromeViewClient());

		// Attach the WebViewClient to the WebView
		webView.setWebViewClient(new AdWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		// setPluginState exists from Froyo (API 8) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		return webView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;
		// Back first walks the WebView history. With no history left, the page is reloaded and
		// default handling runs, which normally finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			returnValue = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				webView.reload();
			}
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	final class AdWebChromeViewClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			// Activities and WebViews measure progress with different scales.
			// The progress meter will automatically disappear when we reach 100%
			FullPageAdActivity.this.setProgress(progress * 100);
		}
	}

	final class AdWebViewClient extends WebViewClient {
		final boolean urlHandledEventShouldNotBePropagatedSayToABrowser;

		AdWebViewClient() {
			urlHandledEventShouldNotBePropagatedSayToABrowser = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this WebView. Returning true keeps another app from handling
			// it.
			view.loadUrl(url);
			return true;
		}		
	}

}
