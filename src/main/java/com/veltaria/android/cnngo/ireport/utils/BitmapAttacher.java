/*
 * Handler that runs when a message reaches its thread: it looks up its URI in the bitmap cache
 * that ImageUtils returns for its fetcher and shows the result in its ImageView. It is given to
 * GenericAsyncCache as the completion handler, and the fetcher thread sends it a message once the
 * bitmap has been stored.
 */
package com.veltaria.android.cnngo.ireport.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.veltaria.android.cnngo.ireport.service.ImageUtils;

public class BitmapAttacher extends Handler
{
    private static final String TAG = CnnLog.getTag(BitmapAttacher.class);
    public ImageView view;
    public BitmapFetcher myFetcher;
    public Uri uri;
    private static GenericAsyncCache<Uri, Bitmap, Uri> cache;
    
    public BitmapAttacher(ImageView view, BitmapFetcher fetcher, Uri location)
    {
        this.view = view;
        myFetcher = fetcher;
        uri = location;
    }
    
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        
        GenericAsyncCache<Uri, Bitmap, Uri> cache = ImageUtils.getOrCreateCache(myFetcher);
        // Passing false for retrieval means this only reads the cache and never starts another
        // fetch, so a missing or cleared entry shows the launcher icon instead.
        Bitmap img =  cache.getValue(uri, true, this, false);
        if (img == null)
        {
            Log.d(TAG, "Image retrieval though cache failed!");
            view.setImageResource(R.drawable.ic_launcher_cnngo);
        }
        else
        {
            Log.d(TAG, "Async image load successful");
            view.setImageBitmap(img);
        }
    }
    
    public void setBitmap(Bitmap b)
    {
        view.setImageBitmap(b);
    }
}
