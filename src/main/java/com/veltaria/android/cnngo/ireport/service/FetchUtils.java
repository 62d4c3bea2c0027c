package com.veltaria.android.cnngo.ireport.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class FetchUtils {

    private static final int DEFAULT_BUF_SIZE = 1024;
    private static final int DEFAULT_DATA_EST_SIZE = 1024;
    private static final int DEFAULT_CHUNK_SIZE = 8192;

    private FetchUtils() {
    }

    /**
     * Convert the inputstream into a string which allows for easier parsing.
     * This is method is useful for easily handing things like JSON responses
     * and is not intended for things like retrieving binary data.
     */
    @SuppressWarnings("nls")
    public static String convertStreamToString(InputStream is) throws IOException {
        return convertStreamToString(is, DEFAULT_BUF_SIZE, DEFAULT_DATA_EST_SIZE);
    }

    @SuppressWarnings("nls")
    public static String convertStreamToString(InputStream is, int buf_size, int data_est_size)
            throws IOException {
        /*
         * The stream is decoded as UTF-8 and read in blocks of buf_size
         * characters until no more data is returned. Each block is appended
         * to a StringBuilder which is returned as a String.
         */
        StringBuilder sb = new StringBuilder(data_est_size);
        char[] buf = new char[buf_size];
        int n = -1;

        // A null stream gives "". The stream is not closed here, so the caller keeps ownership.
        // data_est_size only sets the builder's initial capacity.
        if (is != null) {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // A read returning 0 or -1 ends the loop.
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }
    
    public static byte[] readStreamUntilEmpty(InputStream in) throws IOException {
        return readStreamUntilEmpty(in, DEFAULT_CHUNK_SIZE);
    }
    
    public static byte[] readStreamUntilEmpty(InputStream in, int chunkSize) throws IOException {
        byte[] bufferChunk = new byte[chunkSize];
        byte[] totalResponse = null;
        
        int bytesRead = 0;
        int readLen;
        int totalBytes = 0;
        ArrayList<byte[]> bufferChunks = new ArrayList<byte[]>();
        
        try {
            // A read may return fewer bytes than asked for. Each chunk is therefore filled from
            // offset bytesRead until full before a new chunk starts.
            while ((readLen = in.read(bufferChunk, bytesRead, chunkSize - bytesRead)) != -1) {
                bytesRead += readLen;
                if(bytesRead == chunkSize) {
                    totalBytes += chunkSize;
                    
                    // add the full buffer, make a new one to read into
                    bufferChunks.add(bufferChunk);
                    bufferChunk = new byte[chunkSize];
                    bytesRead = 0;
                }
            }
            
            // add the bytes of the partially filled last chunk
            totalBytes += bytesRead;
            
            totalResponse = new byte[totalBytes];

            int dstPtr = 0;
            for (byte[] chunk : bufferChunks) {
                System.arraycopy(chunk, 0, totalResponse, dstPtr, chunkSize);
                dstPtr += chunkSize;
            }
            // With chunkSize 8192 and 20,000 bytes, the two full chunks copy 16,384 bytes and the
            // last chunk supplies 20,000 % 8192 = 3,616. An exact multiple copies 0 bytes here.
            System.arraycopy(bufferChunk, 0, totalResponse, dstPtr, totalBytes % chunkSize);
        } catch (IOException e) {
            e.printStackTrace();
            // Printed, then rethrown; bytes read so far are discarded.
            throw e;
        }
        
        return totalResponse;
    }
}
