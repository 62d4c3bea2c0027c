/*
 * Collects string and file parameters, then post() sends them as one browser-compatible multipart
 * POST over HTTP/1.0. It resolves each file's content URI to a filesystem path through MediaStore
 * and sums the file sizes into a total for ProgressMultipartEntity. That entity's writeTo wraps
 * the socket stream in ProgressOutputStream, which reports bytes written to the handler no more
 * than about once per second. The response body is only read and logged by
 * MediaUploadResponseHandler. The connection manager is shut down in finally whether the upload
 * succeeds or fails. Parameters must be added before post() is called.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.model.CnnIReportFile;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MultipartHttpRequest {
	
	//==================================================================
	// Constants
	//==================================================================
	
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;       // milliseconds 
    /**
     * Tag used for the error log in post() before the exception is rethrown.
     */
    private static final String TAG = CnnLog.getTag(MultipartHttpRequest.class);
	
	//==================================================================
	// Member Variables
	//==================================================================
	
    private String url;
    /**
     * Keys are part names; being a HashMap, adding the same name twice keeps only the last value,
     * and parts go out in no fixed order.
     */
    private Map<String, String> mStringParams;
    private Map<String, CnnIReportFile> mFileParams;
    
	//==================================================================
	// Constructor Methods
	//==================================================================
	
    public MultipartHttpRequest(HttpUtils http, String url) {
        this.url = url;
        mStringParams = new HashMap<String, String>();
        mFileParams = new HashMap<String, CnnIReportFile>();
    }
    
	//==================================================================
	// Public Methods
	//==================================================================
    
    public void addStringParam(String name, String value) {
        mStringParams.put(name, value);
    }
    
    /**
     * @param name Parameter name
     * @param file The actual file referenced by this file uri should be readable
     */
    public void addFileParam(String name, CnnIReportFile file) {
    	mFileParams.put(name, file);
    }
    
    /**
     * Always returns null. Errors from the query, file or network are logged here and rethrown to
     * the caller as an IOException.
     */
    public InputStream post(ContentResolver contentResolver, HttpUtils.ProgressHandler handler) throws IOException {
        // Declared outside the try so the finally block can shut down whatever client was created,
        // even when building the request throws.
        HttpClient httpclient = null;
        try {
            //build the http client
            HttpParams params = new BasicHttpParams();
            // Forces HTTP/1.0 for the request instead of the client's default protocol version.
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
            params.setParameter(CoreProtocolPNames.USER_AGENT, HttpUtils.getUserAgent());
            httpclient = new DefaultHttpClient(params);
            HttpPost httppost = new HttpPost(url);
            // Counts only file lengths, not string parts or multipart headers, so the real body is
            // larger; ProgressOutputStream reports the larger of this total and the bytes written.
            long bodySize = 0;
            // add string params to multipart entity
            ProgressMultipartEntity mpEntity = new ProgressMultipartEntity(handler);
            for (String key : mStringParams.keySet())
            	mpEntity.addPart(key, new StringBody(mStringParams.get(key)));
            for (String key : mFileParams.keySet()) {
            	CnnIReportFile value = mFileParams.get(key);
            	// String.matches needs the whole MIME type to match, so "image/jpeg" matches but
            	// "application/image" does not.
            	if (value.getMimeType().matches("image.*")) {
            		String[] projection = { MediaStore.Images.ImageColumns.DATA };
            		Cursor cursor = contentResolver.query(value.getFileUri(), projection, null, null, null);
            		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            		// If the cursor has no row, the file is left out of the body without error and
            		// the cursor is still closed.
            		if (cursor.moveToFirst()) {
            			String filePath = cursor.getString(column_index);
            			Log.v("IMAGE FILE PATH", filePath);
            			File file = new File(filePath);
                        // The part name is the literal "file" for every upload; the map key only
                        // selects the entry.
                        mpEntity.addPart("file", new FileBody(file, value.getMimeType()));
                        bodySize += file.length();
            		}
            		cursor.close();
            	} else if (value.getMimeType().matches("video.*")) {
            		String[] projection = { MediaStore.Video.VideoColumns.DATA };
            		Cursor cursor = contentResolver.query(value.getFileUri(), projection, null, null, null);
            		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            		if (cursor.moveToFirst()) {
            			String filePath = cursor.getString(column_index);
            			Log.v("VIDEO FILE PATH", filePath);
            			File file = new File(filePath);
                        mpEntity.addPart("file", new FileBody(new File(filePath), value.getMimeType()));
                        bodySize += file.length();
            		}
            		cursor.close();
            	} else {
            		// Only fires when assertions are enabled; otherwise a file of any other type
            		// is skipped and the upload goes on without it.
            		assert false : "File to be uploaded is neither an image nor a video.";
            	}
            }
            // Must be set before the entity is written, because writeTo reads totalBytes when it
            // wraps the stream.
            mpEntity.setTotalBytes(bodySize);
            httppost.setEntity(mpEntity);

            // execute POST; the response is only logged
            httpclient.execute(httppost, new MediaUploadResponseHandler());
            return null;
        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        	// Non-IO exceptions become an IOException that carries only the original's toString,
        	// not the original as its cause.
        	throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        } finally {
            if (httpclient != null) {
                // Shutting down the manager releases its connections, so the client cannot be
                // reused after post() returns.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
    
    //==================================================================
    // Private Classes
    //==================================================================
    
    private class MediaUploadResponseHandler implements ResponseHandler {
        /**
         * Reads the whole response entity into a string just to log it; the value returned by
         * execute is always null.
         */
        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            String responseString = EntityUtils.toString(entity);
            Log.d("UPLOAD", responseString);
            return null;
        }
    }
    
    /**
     * A progress listener that is notified when bytes are copied.
     */
    interface ProgressListener {
        void transferred(long num);
    }
    
    /**
     * Uses a fixed boundary string and a null charset in browser-compatible mode, and carries the
     * handler and total that writeTo hands to each ProgressOutputStream.
     */
    class ProgressMultipartEntity extends MultipartEntity {
        HttpUtils.ProgressHandler progressHandler;
        long totalBytes = 0;
        public ProgressMultipartEntity(HttpUtils.ProgressHandler progressHandler) {
            super(HttpMultipartMode.BROWSER_COMPATIBLE, "*****boundary*****", null);
            this.progressHandler = progressHandler;
        }
        
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        
        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // A new counting stream is made on every write, so a retried write starts again from
            // zero transferred bytes.
            super.writeTo(new ProgressOutputStream(outstream, progressHandler, totalBytes));
        }
    }
    /**
     * An output stream that will callback on a progress listener. The
     * listener will not be called more than once per second.
     */
    static class ProgressOutputStream extends FilterOutputStream {
        HttpUtils.ProgressHandler handler;
        long totalBytes;
        int transferred;
        long lastUpdated;
        public ProgressOutputStream(OutputStream out, HttpUtils.ProgressHandler handler, long totalBytes) {
            super(out);
            this.handler = handler;
            this.totalBytes = totalBytes;
            // Starting the clock at construction means the first progress report comes only after
            // more than one second of writing.
            lastUpdated = System.currentTimeMillis();
            transferred = 0;
        }
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            updateProgress();
        }
        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            transferred++;
            updateProgress();
        }
        private void updateProgress() {
            // Example: with lastUpdated at 5000 ms, a write at 6000 ms reports nothing, while one
            // at 6001 ms reports and resets the clock.
            if (System.currentTimeMillis() > (lastUpdated + PROGRESS_UPDATE_INTERVAL)) {
                // The total is never below transferred; with totalBytes 3,000,000 and 3,000,400
                // bytes written, it reports (3000400, 3000400).
                handler.onProgress(transferred, (totalBytes > transferred ? totalBytes : transferred));
                lastUpdated = System.currentTimeMillis();
            }
        }
    }
}
