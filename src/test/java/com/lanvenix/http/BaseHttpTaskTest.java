/*
 * Exercises the HTTP tasks against the local test site, which is started before each test. Get
 * wraps a GET task so that a test can start it, wait until onPostExecute has stored the converted
 * result, and read that result back. The tests cover three converters, POST parameters, caching,
 * cookies and the error code for each kind of failure; a failed fetch hands null to onPostExecute
 * and leaves an error on the task.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseHttpTaskTest {
	private Context context;

	static class Get<R> extends HttpGetTask<Void, R> {
		/**
		 * Set last in onPostExecute, and fetch waits on it, so result is already stored when the
		 * wait ends.
		 */
		boolean done;
		R result;
		/**
		 * Optional store; when set, it replaces the request's cookie store.
		 */
		CookieStore cookies;

		Get(String url, IDataConverter<R> converter) {
			super(RuntimeEnvironment.getApplication(), url, converter);
		}

		@Override
		protected void configureHttpRequest(BaseHttpRequest<R> request) {
			// Super runs first so the base configuration is in place before the store is swapped
			// in.
			super.configureHttpRequest(request);
			if (cookies != null) {
				request.setCookieStore(cookies);
			}
		}

		@Override
		protected void onPostExecute(R r) {
			super.onPostExecute(r);
			result = r;
			done = true;
		}

		/**
		 * Blocks the calling test until done is set, then returns whatever onPostExecute received,
		 * which is null on failure.
		 */
		R fetch() throws Exception {
			execute();
			LoaderSite.await(() -> done);
			return result;
		}
	}

	@Before
	public void setUp() throws Exception {
		LoaderSite.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void getTaskHandsTheConvertedResultToOnPostExecute() throws Exception {
		// The same request path yields a String, a JSONArray of two entries and a one-pixel-wide
		// Bitmap, depending only on the converter.
		assertEquals("hit 1\n", new Get<String>(LoaderSite.URL + "text?get", TextConverter.instance).fetch());
		assertEquals(2, new Get<JSONArray>(LoaderSite.URL + "json", JSONArrayConverter.instance).fetch().length());
		assertEquals(1, new Get<Bitmap>(LoaderSite.URL + "image.gif", BitmapConverter.instance).fetch().getWidth());
	}

	@Test
	public void postTaskSendsItsParameters() throws Exception {
		final boolean[] done = new boolean[1];
		final String[] result = new String[1];
		new HttpPostTask<Void, String>(context, LoaderSite.URL + "echo", TextConverter.instance) {
			@Override
			protected List<NameValuePair> buildPostParameters() {
				return Collections.<NameValuePair>singletonList(new BasicNameValuePair("status", "a b"));
			}

			@Override
			protected void onPostExecute(String r) {
				result[0] = r;
				done[0] = true;
			}
		}.execute();
		LoaderSite.await(() -> done[0]);
		// Form encoding turns the space in the parameter value into a plus sign, which the echo
		// path sends back.
		assertEquals("status=a+b\n", result[0]);
	}

	@Test
	public void secondFetchWithinTheExpiryAndLocalUrlsComeFromTheCache() throws Exception {
		assertEquals("hit 1\n", new Get<String>(LoaderSite.URL + "text?cache", TextConverter.instance).fetch());
		assertEquals("hit 1\n", new Get<String>(LoaderSite.URL + "text?cache", TextConverter.instance).fetch());
		// The second fetch returns the same text and the site counts only one hit, so it came from
		// the cache.
		assertEquals(1, LoaderSite.hits("text?cache"));

		Cache cache = new Cache(context);
		// Stored under a local URL with an expiry of -1; the Get below reads it back through the
		// cache.
		cache.cacheDataForUrl(new Data("local:saved", "saved", "text/plain"), "local:saved", -1);
		cache.close();
		assertEquals("saved\n", new Get<String>("local:saved", TextConverter.instance).fetch());
	}

	@Test
	public void cookiesSetByTheResponseAreInTheRequestsCookieStore() throws Exception {
		Get<Data> task = new Get<Data>(LoaderSite.URL + "cookie", IDataConverter.NO_CONVERSION);
		task.cookies = new BasicCookieStore();
		task.fetch();
		// After the fetch, the request's store holds the cookie set by the response, and it is the
		// same store the test passed in.
		assertEquals("adDEmas", task.getHttpRequest().getCookieStore().getCookies().get(0).getName());
		assertEquals("a&b&c&d&usa", task.cookies.getCookies().get(0).getValue());
	}

	@Test
	public void failedFetchesGiveAnErrorWithItsCode() throws Exception {
		Get<String> missing = new Get<String>(LoaderSite.URL + "missing", TextConverter.instance);
		assertNull(missing.fetch());
		assertEquals(HttpManager.ERROR_CODE_INVALID_HTTP_RESPONSE, missing.getError().getCode());

		Get<JSONArray> notJson = new Get<JSONArray>(LoaderSite.URL + "text?json", JSONArrayConverter.instance);
		assertNull(notJson.fetch());
		assertEquals(HttpManager.ERROR_CODE_EXCEPTION_WHILE_CONVERTING, notJson.getError().getCode());

		Get<String> cut = new Get<String>(LoaderSite.cutOffUrl(), TextConverter.instance);
		assertNull(cut.fetch());
		assertEquals(HttpManager.ERROR_CODE_IO_EXCEPTION, cut.getError().getCode());

		// With no active network, the fetch fails with code 103 before reaching the site, as the
		// zero hit count shows.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Get<String> offline = new Get<String>(LoaderSite.URL + "text?offline", TextConverter.instance);
		assertNull(offline.fetch());
		assertEquals(103, offline.getError().getCode());
		assertEquals(0, LoaderSite.hits("text?offline"));
	}
}
