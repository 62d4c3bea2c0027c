/*
 * Cache fetcher that decodes a bitmap from a content URI through the context's ContentResolver and
 * stores it with setValue, where GenericAsyncCache reads it once run returns.
 */
package com.veltaria.android.cnngo.ireport.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapFetcher extends CacheItemFetcher<Bitmap, Uri>
{
    private static final String TAG = CnnLog.getTag(BitmapFetcher.class);
    
    private Context context;
    
    public BitmapFetcher(Context context)
    {
       this.context = context; 
    }
    
    public void run(Uri location)
    {
        try
        {
            // openInputStream throws FileNotFoundException for a URI it cannot open, and the outer
            // catch turns that into a null value.
            InputStream imgData = context.getContentResolver().openInputStream(location);
            Bitmap img;
            try
            {
                img = BitmapFactory.decodeStream(imgData);
            }
            finally
            {
                // The stream is closed whether or not decoding succeeded, and a failure to close
                // does not change the result.
                if (imgData != null)
                {
                    try
                    {
                        imgData.close();
                    }
                    catch(IOException ignored)
                    {
                    }
                }
            }
            // decodeStream returns null for data it cannot decode, so the stored value can be null
            // here too.
            setValue(img);
        }
        catch(FileNotFoundException e)
        {
            Log.d(TAG, "Error getting Bitmap from provider.");
            e.printStackTrace();
            setValue(null);
        }
        
    }
    
    public Context getContext()
    {
        return context;
    }
    
}
