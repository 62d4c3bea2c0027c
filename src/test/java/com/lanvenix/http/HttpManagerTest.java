/*
 * Runs the manager service with a script that defines two retry strategies and two providers, then
 * checks loads made through the static loadUrl call and through a WebService subclass. Each test
 * starts the service before it runs and stops it afterwards. The site's hit counter shows how many
 * requests reached it.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
	/**
	 * Providers match URLs by regular expression, with '[?]' a literal question mark and '$' the
	 * end of the URL. So fail?n=2 uses thrice, up to three attempts retrying on 500 or 503, and
	 * fail?n=9 uses twice, two attempts retrying on 500.
	 */
	static final String SCRIPT =
			"strategy twice { maxNumberOfAttempts = 2; attemptInterval = 10; httpStatusCodesToRetry = 500; }\n" +
			"strategy thrice { maxNumberOfAttempts = 3; attemptInterval = 10; httpStatusCodesToRetry = (500, 503); }\n" +
			"provider flaky { patterns = 'fail[?]n=2$'; strategy = 'thrice'; }\n" +
			"provider broken { patterns = 'fail[?]n=9$'; strategy = 'twice'; }\n";

	private ServiceController<HttpManagerService> service;

	static class Listener implements ILoadRequestListener {
		/**
		 * Volatile so that the test thread's wait sees a value written on the thread that delivers
		 * the callback.
		 */
		volatile Object result;
		volatile Error error;

		public void requestReceivedResponse(String requestId, Data data, Object result) {
			this.result = result;
		}

		public void requestFailed(String requestId, Error error) {
			this.error = error;
		}

		/**
		 * Waits until either callback has fired, so a test can read result or error directly.
		 */
		Listener load(String url, CacheMode mode) throws Exception {
			HttpManager.loadUrl(url, mode, null, this, LoadOptions.CONVERTER, TextConverter.instance);
			LoaderSite.await(() -> result != null || error != null);
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		service = LoaderSite.startService(SCRIPT);
	}

	@After
	public void tearDown() throws Exception {
		LoaderSite.stopService(service);
	}

	@Test
	public void loadUrlRetriesAsTheScriptsStrategySaysAndReportsToItsListener() throws Exception {
		assertEquals("ok\n", new Listener().load(LoaderSite.URL + "fail?n=2", CacheMode.NO_CACHING).result);
		// Three hits: the first two attempts were retried and the third returned ok.
		assertEquals(3, LoaderSite.hits("fail?n=2"));

		Listener failing = new Listener().load(LoaderSite.URL + "fail?n=9", CacheMode.NO_CACHING);
		assertEquals(HttpManager.ERROR_CODE_INVALID_HTTP_RESPONSE, failing.error.getCode());
		// Two hits, the strategy's maximum, before the failure is reported.
		assertEquals(2, LoaderSite.hits("fail?n=9"));
	}

	@Test
	public void failuresWithoutALoadGiveTheirCode() throws Exception {
		assertEquals(HttpManager.ERROR_CODE_OBJECT_NOT_IN_CACHE,
				new Listener().load(LoaderSite.URL + "text?never", CacheMode.CACHE_ONLY).error.getCode());
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(HttpManager.ERROR_CODE_NO_NETWORK,
				new Listener().load(LoaderSite.URL + "text?none", CacheMode.NO_CACHING).error.getCode());
		// Zero hits means neither failure sent a request.
		assertEquals(0, LoaderSite.hits("text?never") + LoaderSite.hits("text?none"));
	}

	static class JsonService extends WebService {
		volatile Object result;

		JsonService() {
			super("json");
		}

		public String getUrl() {
			return LoaderSite.URL + "json";
		}

		protected IDataConverter<?> getDataConverter() {
			return JSONArrayConverter.instance;
		}

		/**
		 * Keeps the converted result; the test waits for it to be set.
		 */
		protected void processResponse(int httpStatus, Data data, Object result, Header[] headers, CookieStore cookies) {
			this.result = result;
		}
	}

	@Test
	public void webServiceCallDeliversItsResult() throws Exception {
		JsonService call = new JsonService();
		call.execute(new LoadGroup(0, false));
		LoaderSite.await(() -> call.result != null);
		assertEquals(2, ((JSONArray) call.result).length());
		assertEquals(WebService.STATUS_SUCCESS, call.getStatus());
	}
}
