/*
 * Carries one logged-in user's report upload through three HTTP steps. First, start (or next)
 * returns tokens. Second, each file is sent as a multipart post to the URL named in that start
 * response. Third, a form post to finish attaches the story tokens. The three identity values
 * given to the constructor become cookies in one store that every client from getHttpClient
 * shares, so the start and finish calls go out as the same user. The start response has to be
 * obtained first, because both the file upload and the submit read their tokens from it.
 */
package com.veltaria.android.cnngo.ireport.utils;

import android.content.ContentResolver;

import com.veltaria.android.cnngo.ireport.model.CnnIReportFile;
import com.veltaria.android.cnngo.ireport.model.CnnIReportStartResponse;
import com.veltaria.android.cnngo.ireport.model.CnnIReportSubmitResponse;
import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadContainer;
import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadResponse;
import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.veltaria.android.cnngo.ireport.service.MultipartHttpRequest;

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
 * This class represents one authenticated session with the iReport upload
 * servers.
 */
public class CnnIReportHttpUploadSession {
    private static final String TAG = CnnLog.getTag(CnnIReportHttpUploadSession.class);

    private static final String IREPORT_UPLOAD_START = 
            "https://ireport.cnn.com/services/upload/start";
    private static final String IREPORT_UPLOAD_NEXT = 
            "https://ireport.cnn.com/services/upload/next";
    private static final String IREPORT_UPLOAD_FINISH = 
            "https://ireport.cnn.com/services/upload/finish";

    /**
     * Supplied by the caller and used only by the multipart file upload; the start and finish
     * calls use clients from getHttpClient instead.
     */
    private HttpUtils http;
    /**
     * Shared by every client that getHttpClient builds, so the identity cookies go with each start
     * and finish request.
     */
    private CookieStore cookieStore = new BasicCookieStore();

    public CnnIReportHttpUploadSession(HttpUtils http, String ireportUsername,
            String cnn_session_id, String authid)
    {
        this.http = http;
        setAuthCookie("displayname", ireportUsername);
        setAuthCookie("CNNid", cnn_session_id);
        setAuthCookie("authid", authid);
    }

    /**
     * Path "/" and a leading-dot domain make each cookie apply to every path on every host under
     * that parent domain.
     */
    private void setAuthCookie(String key, String value)
    {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setPath("/");
        cookie.setDomain(".cnn.com");
        cookieStore.addCookie(cookie);
    }

    /**
     * Builds a new client for each request, using HTTP/1.0, the app's user agent, followed
     * redirects and the shared cookie store. Callers must shut down its connection manager when
     * they are done, as both the start and finish methods do in a finally block.
     */
    private DefaultHttpClient getHttpClient()
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.setCookieStore(cookieStore);
        HttpParams httpParams = httpClient.getParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_0);
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
                HttpUtils.getUserAgent());
        HttpClientParams.setRedirecting(httpParams, true);
        return httpClient;
    }

    /**
     * Start or resume an upload.
     * 
     * @param doNext true to resume a previous upload through the "next"
     *            endpoint instead of starting a new one
     * @return information about the start of a new ireport upload
     * @throws IOException
     */
    public CnnIReportStartResponse ireportStartUpload(boolean doNext)
            throws IOException {
        HttpGet request;
        // doNext chooses the resume endpoint over the start endpoint; both replies are read by the
        // same start-response parser.
        if (doNext)
        {
            request = new HttpGet(IREPORT_UPLOAD_NEXT);
        }
        else
        {
            request = new HttpGet(IREPORT_UPLOAD_START);
        }

        DefaultHttpClient httpClient = getHttpClient();
        CnnIReportStartResponse out = null;
        try {
            HttpResponse response = HttpUtils.execute(httpClient, request);

            // A null response gives a null result. The value parse returns is not checked, so the
            // method returns whatever getResult holds after parsing.
            if (response != null)
            {
                InputStream is = response.getEntity().getContent();
                CnnIReportStartResponseParser parser = new CnnIReportStartResponseParser(is);
                parser.parse();
                out = parser.getResult();
            }
        } finally {
            // Runs even when execute or parsing throws, so the client's connections are released
            // while the IOException still reaches the caller.
            httpClient.getConnectionManager().shutdown();
        }
        return out;

    }

    /**
     * Upload a single file
     * 
     * @param contentResolver
     * @param file
     * @return always null
     * @throws IOException
     */
    public CnnIReportUploadResponse ireportUploadFile(
            final ContentResolver contentResolver,
            CnnIReportFile file,
            CnnIReportStartResponse startResponse, HttpUtils.ProgressHandler progressHandler
            ) throws IOException
    {
        // The file goes to the upload URL taken from the start response and is identified by that
        // response's site and id tokens; the token id is sent both as id and as form_cookie.
        MultipartHttpRequest request = new MultipartHttpRequest(http, startResponse.getUploadTokenUrl());
        request.addStringParam("cmd", "post");
        request.addStringParam("s", "file");
        request.addStringParam("post", "1");
        request.addStringParam("skin", "api");
        request.addStringParam("site", startResponse.getUploadTokenSite());
        request.addStringParam("id", startResponse.getUploadTokenId());
        request.addStringParam("form_cookie", startResponse.getUploadTokenId());
        request.addStringParam("title", file.getTitle());
        request.addStringParam("description", file.getDescription());

        request.addFileParam("file", file);

        // Nothing that post produces is read, so the caller gets null back whatever the server
        // answered and can only see a failure as a thrown exception.
        request.post(contentResolver, progressHandler);
        return null;
    }

    /**
     * Finish an upload.
     * 
     * @return information about the finished ireport upload
     * @throws IOException
     */
    public CnnIReportSubmitResponse ireportSubmit(CnnIReportUploadContainer report, CnnIReportStartResponse startResponse)
            throws IOException
    {
        // Unpacks the report's fields for the private overload; a null topic, claim number,
        // coordinate or tag string is simply left out of the form.
        return ireportSubmit(report.getSubject(), report.getDescription(), report.getTags(), report.getTopicId(), report.getClaimNumber(), report.getLocationLatitude(), report.getLocationLongitude(), startResponse);
    }
    
    private CnnIReportSubmitResponse ireportSubmit(String title, String description, String tags, String topicId,
        String claimNumber, String locationLatitude, String locationLongitude, CnnIReportStartResponse startResponse) throws IOException {

        DefaultHttpClient httpClient = getHttpClient();
        HttpPost request = new HttpPost(IREPORT_UPLOAD_FINISH);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("agreedTermsOfUse", "true"));
        // The asset id is the same upload-token id that ireportUploadFile sent, which is how the
        // finish call refers to the files already uploaded.
        params.add(new BasicNameValuePair("assetId", startResponse.getUploadTokenId()));
        params.add(new BasicNameValuePair("subject", title));
        params.add(new BasicNameValuePair("body", description));
        params.add(new BasicNameValuePair("bodyFormat", "plain"));
        if (topicId != null)
        {
            params.add(new BasicNameValuePair("ext.topicID", topicId));
        }
        if (claimNumber != null)
        {
            params.add(new BasicNameValuePair("ext.claimNumber", claimNumber));
        }
        // Location is sent only as a pair; if either coordinate is null, both are omitted.
        if (locationLatitude != null && locationLongitude != null)
        {
            params.add(new BasicNameValuePair("ext.locationLatitude", locationLatitude));
            params.add(new BasicNameValuePair("ext.locationLongitude", locationLongitude));
        }
        // The story token takes two fields: a field named by name-field holds the token's name,
        // and a field named by that name holds its value. For example, name-field f, name t and
        // value v produce f=t and t=v.
        params.add(new BasicNameValuePair(startResponse.getStoryTokenNameField(), startResponse.getStoryTokenName()));
        params.add(new BasicNameValuePair(startResponse.getStoryTokenName(), startResponse.getStoryTokenValue()));
        if (tags != null)
        {
            params.add(new BasicNameValuePair("tags", tags));
        }

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
            request.setEntity(entity);
            HttpResponse response = HttpUtils.execute(httpClient, request);
            CnnIReportSubmitResponse out = null;

            if (response != null)
            {
                InputStream is = response.getEntity().getContent();
                CnnIReportSubmitResponseParser parser = new CnnIReportSubmitResponseParser(is);
                parser.parse();
                out = parser.getResult();
            }
            return out;
        } catch (UnsupportedEncodingException e) {
            // Encoding and protocol errors are rethrown as unchecked exceptions, so only other
            // IOExceptions reach the caller as checked ones.
            throw new RuntimeException("This shouldn't happen!", e);
        } catch (ClientProtocolException e) {
            throw new RuntimeException("This shouldn't happen!", e);
        } finally {
            // Runs on every path, including the rethrown ones.
            httpClient.getConnectionManager().shutdown();
        }
    }

}
