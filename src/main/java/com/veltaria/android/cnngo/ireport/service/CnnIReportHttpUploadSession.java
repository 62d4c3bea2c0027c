package com.veltaria.android.cnngo.ireport.service;

import android.content.ContentResolver;

import com.veltaria.android.cnngo.ireport.model.CnnIReportFile;
import com.veltaria.android.cnngo.ireport.model.CnnIReportStartResponse;
import com.veltaria.android.cnngo.ireport.model.CnnIReportSubmitResponse;
import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadContainer;
import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadResponse;
import com.veltaria.android.cnngo.ireport.utils.CnnIReportStartResponseParser;
import com.veltaria.android.cnngo.ireport.utils.CnnIReportSubmitResponseParser;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Invocation notes:
 *  Usage: start a session reference, do whatever other uploads are desired, and then use for calls
 *  in following order:
 *  1. ireportStartUpload(): required for everything other than submit. Provides a token that must be used by other calls.
 *  2. ireportUploadFile(): uploads as many files as desired. streams file contents out to ireport, caller should
 *  present some kind of status indicator as this can take a few seconds.
 *  3. ireportSubmit(): finalizes the ireport upload with the submission metadata; all uploads are processed at this point.
 */
public class CnnIReportHttpUploadSession {
	private static final String TAG = CnnLog.getTag(CnnIReportHttpUploadSession.class);

	private static final String IREPORT_UPLOAD_START = "https://ireport.cnn.com/services/upload/start";

	private static final String IREPORT_UPLOAD_NEXT = "https://ireport.cnn.com/services/upload/next";

	private static final String IREPORT_UPLOAD_FINISH = "https://ireport.cnn.com/services/upload/finish";

	private HttpUtils http;

	private CookieStore cookieStore = new BasicCookieStore();

	/**
	 * Creates a session to iReport, authenticated through the given cookie values.
	 */
	public CnnIReportHttpUploadSession(HttpUtils http, String ireportDisplayname, String cnnId, String authId) {
		this.http = http;
		setAuthCookie(HttpUtils.USERNAME_COOKIE, ireportDisplayname);
		setAuthCookie(HttpUtils.CNN_ID_COOKIE, cnnId);
		setAuthCookie(HttpUtils.AUTH_ID_COOKIE, authId);

	}

	@SuppressWarnings("deprecation")
	private void setAuthCookie(String name, String value) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setPath("/");
		cookie.setDomain(HttpUtils.IREPORT_COOKIE_DOMAIN);
		cookieStore.addCookie(cookie);
	}

	private DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(cookieStore);
		HttpParams params = httpClient.getParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
		params.setParameter(CoreProtocolPNames.USER_AGENT, HttpUtils.getUserAgent());
		HttpClientParams.setRedirecting(params, true);

		return httpClient;
	}

	/**
	 * Initiates a file upload. The returned token is required by {@link #ireportUploadFile(ContentResolver, CnnIReportFile, CnnIReportStartResponse, HttpUtils.ProgressHandler)}.
	 * 
	 * @param getNext should be false unless there was another file uploaded immediately before this one in the same iReport
	 * @return the parsed start response, or null if no response was received
	 * @throws IOException IOExceptions during communication.
	 */
	public CnnIReportStartResponse ireportStartUpload(boolean getNext) throws IOException {
		HttpGet get;
		if (getNext) {
			get = new HttpGet(IREPORT_UPLOAD_NEXT);
		} else {
			get = new HttpGet(IREPORT_UPLOAD_START);
		}
		CnnIReportStartResponse result = null;
		DefaultHttpClient httpClient = getHttpClient();
		try {
			HttpResponse res = HttpUtils.execute(httpClient, get);
			if (res != null) {
				InputStream xmlIn = res.getEntity().getContent();
				CnnIReportStartResponseParser parser = new CnnIReportStartResponseParser(xmlIn);
				parser.parse();
				result = parser.getResult();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Uploads a file for iReport. The start response should be from a prior call to {@link #ireportStartUpload(boolean)}.
	 * 
	 * @param contentResolver      A resolver from some Activity in this app; needed to read the file into the request.
	 *
	 * @param file                 The file to upload.
	 *
	 * @param startResponse        start response to be used for this upload; required to have been from a previous call
	 *                             to ireportStartUpload with the appropriate getNext parameter.
	 *
	 * @param progressHandler      This will be invoked with the progress as the upload proceeds.
	 *
	 * @return                     Always null; the upload response is not parsed.
	 *
	 * @throws IOException         IOExceptions during communication.
	 */
	public CnnIReportUploadResponse ireportUploadFile(ContentResolver contentResolver, CnnIReportFile file, CnnIReportStartResponse startResponse, HttpUtils.ProgressHandler progressHandler) throws IOException {
		MultipartHttpRequest request = new MultipartHttpRequest(http, startResponse.getUploadTokenUrl());

		// These are the hard coded params required by CNN's Ajax handler that they use on their page
		request.addStringParam("cmd", "post");
		request.addStringParam("s", "file");
		request.addStringParam("post", "1");
		request.addStringParam("skin", "api");

		// This is the necessary stuff derived from the first call
		request.addStringParam("site", startResponse.getUploadTokenSite());
		request.addStringParam("id", startResponse.getUploadTokenId());
		request.addStringParam("form_cookie", startResponse.getUploadTokenId());

		// The actual parameters added by the user
		request.addStringParam("title", file.getTitle());
		request.addStringParam("description", file.getDescription());

		// the actual data
		request.addFileParam("file", file);

		// WAIT for this!
		// The response of this post is not used.
		request.post(contentResolver, progressHandler);
		
		return null;
	}

	/**
	 * Submits an entire iReport including all metadata as defined in the {@link CnnIReportUploadContainer}. Note that files
	 * must have been uploaded with {@link #ireportUploadFile(ContentResolver, CnnIReportFile, CnnIReportStartResponse, HttpUtils.ProgressHandler)}
	 * before this method is called, but the actual submission will occur during this method.
	 *
	 * @param report Container for all the report data.
	 * @param startResponse start response that was used for prior file uploads.
	 * @return the response from iReport containing a story id if the submission succeeded, or null if no response was received.
	 * @throws IOException IOExceptions during communication.
	 */
	public CnnIReportSubmitResponse ireportSubmit(CnnIReportUploadContainer report, CnnIReportStartResponse startResponse) throws IOException {
		return ireportSubmit(report.getSubject(), report.getDescription(), report.getTags(), report.getTopicId(), report.getClaimNumber(), report.getLocationLatitude(), report.getLocationLongitude(), startResponse);
	}

	private CnnIReportSubmitResponse ireportSubmit(String subject, String body, String tags, String topicId, String claimNumber, String locationLatitude, String locationLongitude, CnnIReportStartResponse startResponse) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpPost post = new HttpPost(IREPORT_UPLOAD_FINISH);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// here we use the hard-coded value for this from CNN
		params.add(new BasicNameValuePair("agreedTermsOfUse", "true"));

		params.add(new BasicNameValuePair("assetId", startResponse.getUploadTokenId()));
		params.add(new BasicNameValuePair("subject", subject));
		params.add(new BasicNameValuePair("body", body));
		params.add(new BasicNameValuePair("bodyFormat", "plain"));

		if (topicId != null) {
			params.add(new BasicNameValuePair("ext.topicID", topicId));
		}

		if (claimNumber != null) {
			params.add(new BasicNameValuePair("ext.claimNumber", claimNumber));
		}

		if ((locationLatitude != null) && (locationLongitude != null)) {
			params.add(new BasicNameValuePair("ext.locationLatitude", locationLatitude));
			params.add(new BasicNameValuePair("ext.locationLongitude", locationLongitude));
		}

		params.add(new BasicNameValuePair(startResponse.getStoryTokenNameField(), startResponse.getStoryTokenName()));
		params.add(new BasicNameValuePair(startResponse.getStoryTokenName(), startResponse.getStoryTokenValue()));

		if (tags != null) {
			params.add(new BasicNameValuePair("tags", tags));
		}

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			post.setEntity(entity);

			CnnIReportSubmitResponse result = null;
			HttpResponse res = HttpUtils.execute(httpClient, post);
			if (res != null) {
				InputStream xmlIn = res.getEntity().getContent();
				CnnIReportSubmitResponseParser parser = new CnnIReportSubmitResponseParser(xmlIn);
				parser.parse();
				result = parser.getResult();
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("This shouldn't happen!", e);
		} catch (ClientProtocolException e) {
			throw new RuntimeException("This shouldn't happen!", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
