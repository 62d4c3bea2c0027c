/*
 * Shows a web page named in the launching intent, given either as inline HTML under INLINE_HTML or
 * as a URL under URL_TAG. The page fills the window in a WebView with a title-bar progress
 * indicator. When the useExternalBrowserTag extra is set, the URL goes to the system browser
 * instead. onCreate builds the WebView with caching off, and onResume loads the content once,
 * guarded by contentLoaded. Links stay inside the same WebView, and Back walks its history before
 * leaving.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CacheManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

/**
 * This is an Activity to display a web page from a URL or from in-line HTML.<br>
 * <p>
 */
public class CnnBreakingNewsWebDisplayActivity
    extends FeedManagerLifeCycleActivity
{
  private static final String LOG_TAG = "CnnBreakingNewsWebDisplayActivity";

  public static final String URL_TAG = "urlKey";
  public static final String INLINE_HTML = "InLineHtml";
  
  private WebView webView;
  /**
   * External-browser mode: the first onResume launches the browser, and the resume after the user
   * returns finishes this activity.
   */
  private boolean useExternalBrowser;
  private boolean externalBrowserLaunched;
  /**
   * Set once content is loaded, so later resumes do not reload and reset the page.
   */
  private boolean contentLoaded;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);

    Log.d(LOG_TAG, "onCreate");

    setTitle("");

    useExternalBrowser = getIntent().getBooleanExtra("useExternalBrowserTag", false);

    // The progress feature has to be requested before setContentView; PROGRESS_VISIBILITY_ON shows
    // the title-bar bar.
    requestWindowFeature(Window.FEATURE_PROGRESS);
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

  	webView = createProgressBarWebView();

    // Disabling the cache below to allow the WebView to load almost immediately rather than waiting for over 50 seconds for it to load otherwise.
    disableCacheToAllowWebViewToLoadAlmostImmediatelyRatherThanIn50Seconds();

    // Set the webview as this activity's view
    setContentView(webView);
  }
  
  private void disableCacheToAllowWebViewToLoadAlmostImmediatelyRatherThanIn50Seconds() {
	    // CacheManager.setCacheDisabled(boolean) is not public, so it is reached through reflection
	    try {
	      // Looked up by name and invoked with a null receiver as a static method; any failure is
	      // only logged, and the WebSettings cache flags still apply.
	      final Method Method_setCacheDisabled = CacheManager.class.getDeclaredMethod("setCacheDisabled", boolean.class);
	      Method_setCacheDisabled.setAccessible(true);
	      Method_setCacheDisabled.invoke(null, true);
	    } catch(Throwable ex) {
	      Log.d(LOG_TAG, "Reflection failed gaining access to 'static CacheManager.class.setCacheDisabled(boolean)'.", ex);
	    }
	  }

  @Override
  protected void onResume() {
    super.onResume();

    if( contentLoaded ) {
      return;
    }

    final Intent intent = getIntent();
    // Inline HTML wins when both extras are present.
    if( intent.getExtras().get(INLINE_HTML) != null)  { // using in-line html 
      String inlineHtml = (String) intent.getExtras().get(INLINE_HTML);
      webView.loadData(inlineHtml, "text/html", "utf-8");
      contentLoaded = true;
    } else if (intent.getExtras().get(URL_TAG) != null) { // use url string
      String ultimateUrl = (String) intent.getExtras().get(URL_TAG);
      // contentLoaded stays false in external mode, so the next resume reaches
      // handleExternalBrowser again and finishes.
      if( useExternalBrowser ) {
        handleExternalBrowser(ultimateUrl);
      } else {
        webView.loadUrl(ultimateUrl);
        contentLoaded = true;
      }
    } else {
      // With neither extra, the activity closes.
      Log.w(LOG_TAG, "URL_TAG and INLINE_HTML were not found.  A web page cannot be displayed.  Displaying last screen.");
      finish();
    }
  }

  private void handleExternalBrowser(String url) {
    if( !externalBrowserLaunched) {
      final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(url));
      startActivity(browserIntent);
      externalBrowserLaunched = true;
    } else {
      finish();
    }
  }

  private WebView createProgressBarWebView() {
    // Assigns the field as well as returning it.
    webView = new WebView(this);
    final WebSettings webSettings = webView.getSettings();
    webSettings.setAppCacheEnabled(false);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setJavaScriptEnabled(true);

    // setPluginState exists from Froyo on, so older platforms skip it.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
      webSettings.setPluginState(WebSettings.PluginState.ON);
    }

    webView.setBackgroundColor(getResources().getColor(android.R.color.white));
    webView.setWebChromeClient(new ProgressChangeWebChromeViewClient());
    webView.setWebViewClient(new NoPropagateEventWebViewClient());

    return webView;
  }

  final class ProgressChangeWebChromeViewClient
      extends WebChromeClient
  {
    public void onProgressChanged( WebView view, int newProgress )
    {
      // WebView reports 0–100 while the window progress bar spans 0–10000, so 50% becomes 5000.
      CnnBreakingNewsWebDisplayActivity.this.setProgress(newProgress * 100);
    }
  }

  final class NoPropagateEventWebViewClient
      extends WebViewClient
  {
    final boolean urlHandledEventShouldNotBePropagatedSayToABrowser = true;
    /*
     * (non-Javadoc)
     * @see
     * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
     * java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url )
    {
      // Loading the URL here and returning true keeps navigation in this WebView instead of
      // handing it to another app.
      view.loadUrl(url);
      return urlHandledEventShouldNotBePropagatedSayToABrowser;
    }
  }
  
  /* **************** Back button functionality: User-defined *********************** */
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    // Back with history steps back and consumes the key. Back without history reloads the page and
    // then lets the default handling close the activity. Other keys go straight to the default
    // handling.
    final boolean wasBackKeyTrapBoolean;
    // if the browser has history, go back... if there is no history,
    // reload the page and let the default key handling run.
    if( keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() ) {
      webView.goBack();
      wasBackKeyTrapBoolean = true;
    } else if( keyCode == KeyEvent.KEYCODE_BACK ) {
      webView.reload();
      wasBackKeyTrapBoolean = super.onKeyDown(keyCode, event);
    } else {
      // Do nothing
      wasBackKeyTrapBoolean = super.onKeyDown(keyCode, event);
    }
    return wasBackKeyTrapBoolean;
  }
}
