/*
 * Fetches XML from a fixed remote REST content host with Apache HttpClient and hands the response
 * bytes to matching CnngoPullService read methods, which build items, cities, sections, search
 * results and ads. Each public fetch method builds a URL, then calls sendRequest, or
 * downloadBinary for images, and parses the returned bytes. Every request creates a fresh client
 * with a single-connection manager and shuts it down in a finally block, so requests share no
 * connection state. I/O failures surface as NetworkException and a non-200 status as
 * HttpException; callers reach the class through the one static instance.
 */
package com.veltaria.android.cnngo.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SearchResult;
import com.veltaria.android.cnngo.bean.SectionItem;
import com.veltaria.android.cnngo.bean.SplashADItem;
import com.veltaria.android.cnngo.exceptiion.HttpException;
import com.veltaria.android.cnngo.exceptiion.NetworkException;
import com.veltaria.android.cnngo.utils.URLHelperUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class CnngoService {
	private static final String METHOD_GET = "get";
	private static final String METHOD_POST = "post";

	/**
	 * Eagerly created instance returned by getInstance; request methods keep no per-call fields,
	 * so concurrent callers share only constants.
	 */
	private static CnngoService service = new CnngoService();
	/**
	 * Used in milliseconds for both the connect timeout and the socket read timeout, so each phase
	 * may take up to 60 seconds.
	 */
	private static final int TIME_OUT = 60000;

	private static final String ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
	/**
	 * sendRequest sets this as the Host header on every request, whatever host the URL itself
	 * names.
	 */
	public static final String HOST = "www.cnngo.com";
	public static final String BASE_LATEST_URL = "http://www.cnngo.com/rest/content/latest";
	public static final String BASE_SEARCH_URL = "http://www.cnngo.com/rest/content/search";
	public static final String BASE_SECTION_URL = "http://www.cnngo.com/rest/content/sectionlist";
	public static final String BASE_SCITY_URL = "http://www.cnngo.com/rest/content/citylist";

	/**
	 * These localized endpoints are used only by getSpecialSectionList, and each is fixed to one
	 * city.
	 */
	private static final String KOREAN_SECTION_LIST = "http://www.cnngo.com/ko/rest/content/sectionlist?city=seoul";
	private static final String TRADITIONAL_CHINESE_SECTION_LIST = "http://www.cnngo.com/zh-hant/rest/content/sectionlist?city=hong-kong";
	private static final String SIMPLE_CHINESE_SECTION_LIST = "http://www.cnngo.com/zh-hans/rest/content/sectionlist?city=shanghai";
	private static final String JAPANESE_SECTION_LIST = "http://www.cnngo.com/ja/rest/content/sectionlist?city=tokyo";

	public static final String DEFAULT_CHARSET = HTTP.UTF_8;
	public static final int HTTPS_PORT = 443;

	public Context context;

	public static CnngoService getInstance() {
		return service;
	}

	/**
	 * get the HttpClient
	 */
	public HttpClient getHttpClient() {
		// Registers http on port 80 and https on 443, then sets HTTP/1.1, a UTF-8 content charset
		// and Expect: 100-continue. SingleClientConnManager holds a single connection, so the
		// client suits one request at a time, and callers shut it down afterwards.
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		supportedSchemes.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), HTTPS_PORT));
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, DEFAULT_CHARSET);
		HttpProtocolParams.setUseExpectContinue(params, true);
		ClientConnectionManager ccm = new SingleClientConnManager(params,
				supportedSchemes);
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		client.getParams()
				.setParameter(CoreProtocolPNames.USER_AGENT, "CNNGO_ANDROID_CLIENT");
		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT);
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);
		return client;
	}

	/**
	 * send a request by get or post method
	 */
	public byte[] sendRequest(final String url, final String method) {
		byte[] result = null;
		HttpUriRequest req = null;
		HttpClient httpClient = getHttpClient();

		try {
			// Only the exact lowercase strings "get" and "post" select a request type, and only
			// GET URLs are logged.
			if (METHOD_GET.equals(method)) {
				Log.d("CNNGo", "url : " + url);
				req = new HttpGet(url);
			} else if (METHOD_POST.equals(method)) {
				req = new HttpPost(url);
			}
		} catch (Exception e) {
			// The HttpGet and HttpPost constructors reject a URL that is not a valid URI, and that
			// error is rethrown here as NetworkException.
			Log.e("CNNGo", "NetworkException for url:" + url, e);
			throw new NetworkException(e);
		}

		req.addHeader("Accept-Charset", "UTF-8");
		req.addHeader("Host", HOST);
		req.addHeader("Accept", ACCEPT);
		try {
			HttpResponse httpResponse = httpClient.execute(req);
			int code = httpResponse.getStatusLine().getStatusCode();
			Log.d("CNNGo", "statusCode : " + code);
            
			// Only status 200 returns a body; any other code, including other 2xx codes such as
			// 204, throws HttpException carrying that code.
			if (HttpStatus.SC_OK == code) {
				result = EntityUtils.toByteArray(httpResponse.getEntity());
			} else {
				throw new HttpException(code, "Network execption");
			}
		} catch (SocketTimeoutException e) {
			Log.e("CNNGo", "Exception for url:" + url, e);
			throw new NetworkException(e);
		} catch (SocketException e) {
			Log.e("CNNGo", "Exception for url:" + url, e);
			throw new NetworkException(e);
		} catch (HttpException e) {
			// HttpException is logged and rethrown unchanged, so callers still see the status code
			// rather than a wrapped exception.
			Log.e("CNNGo", "httpException for url:" + url, e);
			throw e;
		} catch (ClientProtocolException e) {
			Log.e("CNNGo", "ClientProtocolException for url:" + url, e);
			throw new NetworkException(e);
		} catch (UnknownHostException e) {
			Log.e("CNNGo", "UnknownHostException for url:" + url, e);
			throw new NetworkException(e);
		} catch (IOException e) {
			Log.e("CNNGo", "IOException for url:" + url, e);
			throw new NetworkException(e);
		} finally {
			// Runs after success and after every failure, releasing the single connection; the
			// client is not used again after this.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * for images execute url by get method
	 */
	private byte[] downloadBinary(final String url) {
		byte[] result = null;
		HttpUriRequest req = null;
		HttpClient httpClient = getHttpClient();
		// Unlike sendRequest, the image URL is first passed through URLHelperUtils.urlSpaceTo20.
		req = new HttpGet(URLHelperUtils.urlSpaceTo20(url));

		try {
			HttpResponse httpResponse = httpClient.execute(req);
			HttpEntity entity = httpResponse.getEntity();
			int code = httpResponse.getStatusLine().getStatusCode();
			// The body is read into memory before the status check, so a non-200 reply is fully
			// consumed and then discarded when HttpException is thrown.
			result = EntityUtils.toByteArray(entity);
			if (code != HttpStatus.SC_OK) {
				throw new HttpException(code, "url:" + url);
			}
		} catch (SocketTimeoutException e) {
			Log.e("CNNGo", "Exception for url:" + url, e);
			throw new NetworkException(e);
		} catch (SocketException e) {
			Log.e("CNNGo", "Exception for url:" + url, e);
			throw new NetworkException(e);
		} catch (HttpException e) {
			Log.e("CNNGo", "httpException for url:" + url, e);
			throw e;
		} catch (ClientProtocolException e) {
			Log.e("CNNGo", "ClientProtocolException for url:" + url, e);
			throw new NetworkException(e);
		} catch (UnknownHostException e) {
			Log.e("CNNGo", "UnknownHostException for url:" + url, e);
			throw new NetworkException(e);
		} catch (IOException e) {
			Log.e("CNNGo", "IOException for url:" + url, e);
			throw new NetworkException(e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * for images access
	 */
	public byte[] downloadImage(final String url) {
		return downloadBinary(url);
	}

	/**
	 * fetch latest data
	 */
	public ArrayList<Item> fetchLatestData(String basePath, int limit) {
		// basePath must already contain a query string, because every parameter is appended with
		// "&". For example, ".../latest?city=tokyo" with limit 13 gives
		// "...?city=tokyo&limit=13&striphtml=2&content_type=article,gallery".
		StringBuffer sb = new StringBuffer();
		sb.append(basePath).append("&limit=").append(limit)
				.append("&striphtml=2").append("&content_type=article,gallery");
		byte[] result = sendRequest(sb.toString(), METHOD_GET);
		return CnngoPullService.readLatestXml(result);

	}
	public ArrayList<Item> fetchDefaultLatest() {
		// 13 items is the same limit HomeService uses for the home page.
		return fetchFreshLatest(13);
	}

	/**
	 * fetch fresh news
	 */
	public ArrayList<Item> fetchFreshLatest(int limit) {
		StringBuffer sb = new StringBuffer();
		// With limit 13 the request is BASE_LATEST_URL +
		// "?limit=13&striphtml=2&content_type=article,gallery", always sent as GET.
		sb.append(BASE_LATEST_URL).append("?limit=").append(limit)
				.append("&striphtml=2").append("&content_type=article,gallery");
		byte[] result = sendRequest(sb.toString(), METHOD_GET);
		return CnngoPullService.readLatestXml(result);
	}

	/**
	 * fetch Search item list
	 */
	public SearchResult fetchSearchList(String queryStr, String cityPath, String sectionPath,
			String type, int limit) {
		StringBuilder searchPath = new StringBuilder();
		searchPath.append(BASE_SEARCH_URL).append("?query=")
				.append(Uri.encode(queryStr));
		// A blank city or the literal "All" adds no city filter.
		if (StringUtils.isNotBlank(cityPath) && !cityPath.equals("All")) {
			searchPath.append("&city=").append(URLHelperUtils.urlSpaceTo20(cityPath));
		}
		// The section filter is also skipped for "latest", the lowercase name of the synthetic
		// first entry that getSectionList adds.
		if (StringUtils.isNotBlank(sectionPath) && !sectionPath.equals("All") && !sectionPath.equals("Latest".toLowerCase())) {
			searchPath.append("&section=").append(sectionPath);
		}

		// content_type is chosen by substring: "Articles" gives article, "Photo Gallery" gives
		// gallery, and any other non-blank value gives both; a blank type adds no content_type at
		// all.
		if (StringUtils.isNotBlank(type)) {
			String lowerType = type.trim().toLowerCase();
			if (lowerType.contains("article")) {
				searchPath.append("&content_type=article");
			} else if (lowerType.contains("gallery")) {
				searchPath.append("&content_type=gallery");
			} else {
				searchPath.append("&content_type=article,gallery");
			}
		}
		// Limits below 10 are raised to 12, so 5 becomes 12, while 10 or more passes through
		// unchanged.
		if(limit<10) limit = 12;
		searchPath.append("&limit=").append(limit).append("&striphtml=2");

		return getSearchList(searchPath.toString(), METHOD_GET);
	}

	/**
	 * fetch city item list
	 */
	public ArrayList<CityItem> getCityList() {
		return getCityList(BASE_SCITY_URL, METHOD_GET);
	}

	/**
	 * fetch section list
	 */
	public ArrayList<SectionItem> getSectionList() {
		// A null city requests the section list without any city parameter.
		return getSectionList(null);
	}

	/**
	 * fetch section list
	 */
	public ArrayList<SectionItem> getSectionList(String city) {
		ArrayList<SectionItem> list = null;
		String path = null;
		if (city != null) {
			path = BASE_SECTION_URL + "?city=" + URLHelperUtils.urlSpaceTo20(city);
		} else {
			path = BASE_SECTION_URL;
		}
		// The returned list always starts with a synthetic "Latest" section pointing at
		// BASE_LATEST_URL, followed by the sections the server returned.
		list = new ArrayList<SectionItem>();		
		SectionItem home = new SectionItem();
		home.section = "Latest";
		home.name = "Latest".toLowerCase();
		home.latest = BASE_LATEST_URL;
		list.add(home);
		list.addAll(getSectionList(path,METHOD_GET));
		return list;

	}
	
	public ArrayList<SectionItem> getSpecialSectionList(String city) {
		String path = null;
		SectionItem home = new SectionItem();
		// Each of the four cities selects a localized section-list URL and a label for the home
		// entry; the Seoul entry uses the English label.
		if(city.equals("hong-kong")){
			home.section = "最新";
			path = TRADITIONAL_CHINESE_SECTION_LIST;
		}else if(city.equals("shanghai")){
			home.section = "最新";
			path = SIMPLE_CHINESE_SECTION_LIST;
		}else if(city.equals("seoul")){
			home.section = "Latest";
			path = KOREAN_SECTION_LIST;
		}else if(city.equals("tokyo")){
			home.section = "最新";
			path = JAPANESE_SECTION_LIST;
		}
		
		// name and latest match the home entry built by getSectionList, so only the displayed
		// section label differs.
		home.name = "Latest".toLowerCase();
		home.latest = BASE_LATEST_URL;
		ArrayList<SectionItem> list = new ArrayList<SectionItem>();
		list.add(home);
		list.addAll(getSectionList(path,METHOD_GET));
		return list;
	}

	/**
	 * fetch ad 
	 */
	public ADItem fetchAD(String path) {
		// Ads are requested by POST with no body, whereas the content lists use GET.
		byte[] result = sendRequest(path, METHOD_POST);
		return CnngoPullService.readADListXml(result);
	}
	
	public SplashADItem fetchSplashAD(String path) {
		byte[] result = sendRequest(path, METHOD_POST);
		return CnngoPullService.readSplashADXml(result);
	}

	/**
	 * fetch city item list
	 */
	private ArrayList<CityItem> getCityList(String path, String method) {
		ArrayList<CityItem> list = new ArrayList<CityItem>();
		byte[] result = null;

		// A blank method falls back to POST. Both branches parse the same way, and the parser's
		// list replaces the initial empty one.
		if (StringUtils.isBlank(method)) {
			result = sendRequest(path, METHOD_POST);
			list = CnngoPullService.readCityXml(result);
		} else {
			result = sendRequest(path, method);
			list = CnngoPullService.readCityXml(result);
		}
		return list;
	}

	/**
	 * get section list
	 */
	private ArrayList<SectionItem> getSectionList(String path, String method) {
		ArrayList<SectionItem> list = new ArrayList<SectionItem>();
		byte[] result = null;
		// Same POST fallback as getCityList; the result is whatever readSectionXml returns for the
		// bytes.
		if (StringUtils.isBlank(method)) {
			result = sendRequest(path, METHOD_POST);
			list = CnngoPullService.readSectionXml(result);
		} else {
			result = sendRequest(path, method);
			list = CnngoPullService.readSectionXml(result);
		}

		return list;

	}

	/**
	 * fetch search result list
	 */
	private SearchResult getSearchList(String path, String method) {
		SearchResult sr = new SearchResult();
		byte[] result = null;
		// Same POST fallback as the list fetchers; the placeholder SearchResult is replaced by the
		// parsed one.
		if (StringUtils.isBlank(method)) {
			result = sendRequest(path, METHOD_POST);
			sr = CnngoPullService.readSearchListXml(result);
		} else {
			result = sendRequest(path, method);
			sr = CnngoPullService.readSearchListXml(result);
		}
		return sr;
	}
}
