/*
 * Holds one loaded payload and its metadata, whichever source it came from: a private app file, an
 * asset, a live HTTP response or an in-memory byte array. The constructors record the source,
 * getInputStream opens the first one present in a fixed order, and getBytes returns stored bytes
 * or reads that stream fully. A response whose entity is repeatable is kept and read on demand,
 * while a non-repeatable body is copied into bytes at construction. decodeContentType splits a
 * content type header into contentType and encoding, defaulting to utf8. HttpDataType exposes
 * timestamp, contentType and encoding to the yeti VM with read and set accessors.
 */
package com.lanvenix.http;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import yeti.util.Convert;
import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.ObjectValue;
import yeti.vm.data.PropertyDescriptor;

/**
 * Object wrapping loaded data into convenient access structure.
 */
public class Data extends ObjectValue {
    /**
     * Group 1 is everything before the last "; charset=", group 2 everything after; for example,
     * "text/html; charset=UTF-8" gives "text/html" and "UTF-8".
     */
    private static final Pattern contentTypePattern = Pattern.compile("^(.*);\\s*charset=(.*)$");
    /**
     * Size of each buffer that readBytes fills before it starts a new one.
     */
    private static int CHUNK_SIZE = 4096;
    /**
     * getType returns this one HttpDataType for every instance.
     */
    private static final IDataType type = new HttpDataType();

    /**
     * Possible sources. getInputStream checks them in order: context with fileName, then
     * assetManager with fileName, then httpResponse, then bytes.
     */
    private byte[] bytes = null;
    private HttpResponse httpResponse;
    private Context context;
    private AssetManager assetManager;
    private String fileName;

    /**
     * Package-private because the HttpDataType descriptors read and write these fields directly.
     */
    long timestamp = 0;
    String contentType = null;
    String encoding = null;
    private Header[] headers;
    private CookieStore cookies;
    private int statusCode = 0;

    private boolean fromCache = false;

    private String objectId = null;

    interface ILoadingController {
        /**
         * Checked when loading data to determine if the load should go ahead.
         */
        boolean shouldContinueLoading();
    }

    /**
     * File-backed data is opened through context.openFileInput only when it is read; the caller
     * supplies timestamp and fromCache.
     */
    public Data(String objectId, Context context, String fileName, String contentType, String encoding, long timestamp,
            boolean fromCache) {
        this.objectId = objectId;
        this.fromCache = fromCache;
        this.context = context;
        this.fileName = fileName;
        this.contentType = contentType;
        this.encoding = encoding;
        this.timestamp = timestamp;
    }

    /**
     * Asset-backed data is never marked as from cache, and its timestamp is the construction time.
     */
    public Data(String objectId, AssetManager assetManager, String fileName, String contentType, String encoding) {
        this.objectId = objectId;
        this.fromCache = false;
        this.assetManager = assetManager;
        this.fileName = fileName;
        this.contentType = contentType;
        this.encoding = encoding;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Encodes the string at once; an encoding name the platform rejects leaves an empty array
     * instead of throwing.
     */
    public Data(String objectId, String data, String contentType, String encoding) {
        if (encoding == null) {
            encoding = "utf8";
        }

        try {
            bytes = data.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            bytes = new byte[0];
        }

        timestamp = System.currentTimeMillis();
        this.objectId = objectId;
        // Runs before the next line, so the encoding argument wins over any charset in
        // contentType. For example, "text/plain; charset=latin1" with a null encoding first sets
        // latin1, then the next line resets it to utf8.
        decodeContentType(contentType);
        this.encoding = encoding;
    }

    public Data(String objectId, HttpResponse response, CookieStore cookies) throws IOException {
        InputStream in = null;
        HttpEntity entity = response.getEntity();

        timestamp = System.currentTimeMillis();

        this.headers = response.getAllHeaders();
        this.cookies = cookies;
        this.objectId = objectId;
        statusCode = response.getStatusLine().getStatusCode();

        // With no entity or no Content-Type header, contentType ends up null and encoding utf8.
        Header contentTypeHeader = (entity != null) ? entity.getContentType() : null;
        decodeContentType((contentTypeHeader != null) ? contentTypeHeader.getValue() : null);

        if (entity == null) {
            // No body: bytes stays null and reads see empty data.
        } else if (entity.isRepeatable()) {
            // A repeatable entity can be read more than once, so the response is kept and each
            // getInputStream gets fresh content from it.
            httpResponse = response;
        } else {
            // If reading fails, the IOException goes to the caller as a failed load.
            try {
                in = entity.getContent();
                bytes = readBytes(in);
                // The stream is closed here and the variable cleared so that finally, which also
                // closes on failure, does not close it twice.
                closeStream(in);
                in = null;
                // Releases the entity once its body has been copied into bytes.
                entity.consumeContent();
            } finally {
                closeStream(in);
            }
        }
    }

    /**
     * Creates a Data object from existing data.
     */
    public Data(String objectId, String data, String contentType) {
        this(objectId, data, contentType, null);
    }

    /**
     * Creates a Data object from an HTTP response.
     *
     * @param response
     *            Response from load operation that contained the data.
     * @param controller
     *            ILoadingController to check if we should load data if this is
     *            being called from a background thread.
     */
    static Data load(String objectId, HttpResponse response, CookieStore cookies, ILoadingController controller)
            throws IOException {
        Data result = null;

        // A null controller always loads. If shouldContinueLoading returns false, the response is
        // left unread and null is returned.
        if ((controller == null) || (controller.shouldContinueLoading())) {
            result = new Data(objectId, response, cookies);
        }

        return result;
    }

    /**
     * Reads until end of stream into CHUNK_SIZE buffers, then copies them into one array of the
     * exact length. For example, 10000 bytes give two full chunks and one holding 1808, copied as
     * 4096 + 4096 + 1808. An empty stream gives a zero-length array.
     */
    private static byte[] readBytes(InputStream in) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        List<byte[]> chunks = new ArrayList<byte[]>();

        int offset = 0;
        int totalBytes = 0;
        while (true) {
            // read may return fewer bytes than requested, so offset grows within the current
            // buffer until it is full.
            int len = in.read(buffer, offset, CHUNK_SIZE - offset);

            if (len == -1) {
                if (offset > 0) {
                    chunks.add(buffer);
                    totalBytes += offset;
                }
                break;
            }

            offset += len;

            // Exactly 8192 bytes fill two buffers here and leave offset at 0 at end of stream, so
            // no partial chunk is added.
            if (offset == CHUNK_SIZE) {
                chunks.add(buffer);
                totalBytes += CHUNK_SIZE;

                buffer = new byte[CHUNK_SIZE];
                offset = 0;
            }
        }

        // Only a partially filled last chunk is shorter than CHUNK_SIZE
        int lastChunkBytes = offset;
        byte[] bytes = new byte[totalBytes];
        offset = 0;
        for (int i = 0, chunksSize = chunks.size(); i < chunksSize; i++) {
            byte[] chunk = chunks.get(i);
            // When the last chunk is full, lastChunkBytes is 0 and the whole chunk is copied.
            int len = (i == chunksSize - 1 && lastChunkBytes > 0 ? lastChunkBytes : chunk.length);
            System.arraycopy(chunk, 0, bytes, offset, len);
            offset += len;
        }

        return bytes;
    }

    /**
     * Only the exact string "UTF-8" becomes "utf8"; any other charset, such as "utf-8", is kept as
     * given. Without a charset, an encoding already set is kept, and utf8 is used only when there
     * is none.
     */
    private void decodeContentType(String contentTypeIn) {
        if (contentTypeIn != null) {
            Matcher m = contentTypePattern.matcher(contentTypeIn);

            if (m.matches()) {
                encoding = m.group(2);
                if ("UTF-8".equals(encoding)) {
                    encoding = "utf8";
                }
                contentType = m.group(1).trim();
            } else {
                contentType = contentTypeIn.trim();
            }
        } else {
            contentType = null;
        }

        if (encoding == null) {
            encoding = "utf8";
        }
    }

    /**
     * Each call opens a new stream that the caller must close; closeStream accepts the result even
     * when it is null.
     */
    public InputStream getInputStream() throws IOException {
        InputStream in;
        if ((context != null) && (fileName != null)) {
            in = context.openFileInput(fileName);
        } else if ((assetManager != null) && (fileName != null)) {
            in = assetManager.open(fileName);
        } else if (httpResponse != null) {
            in = httpResponse.getEntity().getContent();
        } else {
            in = new ByteArrayInputStream((bytes != null) ? bytes : new byte[0]);
        }

        return in;
    }

    /**
     * Ignores null and swallows close failures, so it can be called from finally blocks without
     * masking the original exception.
     */
    public static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    /**
     * Stored bytes are returned as they are. Otherwise the whole source is read on every call
     * without keeping the result, and an IOException yields an empty array.
     */
    public byte[] getBytes() {
        byte[] result = null;

        if (bytes != null) {
            result = bytes;
        } else {
            InputStream in = null;

            try {
                in = getInputStream();
                result = readBytes(in);
            } catch (IOException e) {
                // Fall back to empty data
                result = new byte[0];
            } finally {
                closeStream(in);
            }
        }

        return result;
    }

    /**
     * Clearing fileName also disables the asset branch, so getInputStream and getBytes then use
     * the new array; the array passed in is stored directly.
     */
    public void setBytes(byte[] bytes) {
        this.context = null;
        this.fileName = null;
        this.httpResponse = null;
        this.bytes = bytes;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public CookieStore getCookies() {
        return cookies;
    }

    /**
     * Stays 0 unless the data came from an HTTP response.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("timestamp = ").append('<').append(new Date(timestamp)).append('>')
                .append("timestamp = ").append('<').append(new Date(timestamp)).append('>')
                .append("contentType = ").append('<').append(contentType).append('>')
                .append("fromCache = ").append('<').append(fromCache).append('>')
                .append("objectId = ").append('<').append(objectId).append('>');

        // Headers and cookies are appended one per line after the field values.
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                stringBuilder.append(headers[i].toString()).append("\n");
            }
        } else {
            stringBuilder.append("headers = NULL").append('\n');
        }

        if (cookies != null) {
            List<Cookie> cookieList = cookies.getCookies();
            stringBuilder.append("=== Cookies ===").append("\n");
            for (int i = 0; i < cookieList.size(); i++) {
                stringBuilder.append(cookieList.get(i).toString()).append("\n");
            }
        } else {
            stringBuilder.append("cookies = NULL").append('\n');
        }

        return stringBuilder.toString();
    }

    /**
     * The constructor is private, so the static type field is the only instance. Each descriptor
     * reads its field through Convert.yetiValue and writes it through Convert.longValue or
     * Convert.stringValue.
     */
    static class HttpDataType extends ObjectDataType {
        private HttpDataType() {
            this.addDescriptor("timestamp", new PropertyDescriptor(DataType.TYPE_LONG, true) {
                @Override
                public IValue readValue(Object instance) {
                    return Convert.yetiValue(((Data) instance).timestamp);
                }

                @Override
                public void setValue(Object instance, IValue value) {
                    ((Data) instance).timestamp = Convert.longValue(value);
                }
            });

            this.addDescriptor("contentType", new PropertyDescriptor(DataType.TYPE_STRING, true) {
                @Override
                public IValue readValue(Object instance) {
                    return Convert.yetiValue(((Data) instance).contentType);
                }

                @Override
                public void setValue(Object instance, IValue value) {
                    ((Data) instance).contentType = Convert.stringValue(value);
                }
            });

            this.addDescriptor("encoding", new PropertyDescriptor(DataType.TYPE_STRING, true) {
                @Override
                public IValue readValue(Object instance) {
                    return Convert.yetiValue(((Data) instance).encoding);
                }

                @Override
                public void setValue(Object instance, IValue value) {
                    ((Data) instance).encoding = Convert.stringValue(value);
                }
            });
        }
    }

    @Override
    public IDataType getType() {
        return type;
    }
}
