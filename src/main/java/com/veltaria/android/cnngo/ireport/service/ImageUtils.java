package com.veltaria.android.cnngo.ireport.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.utils.BitmapAttacher;
import com.veltaria.android.cnngo.ireport.utils.BitmapFetcher;
import com.veltaria.android.cnngo.ireport.utils.CacheItemFetcher;
import com.veltaria.android.cnngo.ireport.utils.GenericAsyncCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static helpers for loading and caching images and for locating the storage directory.
 *
 */
public class ImageUtils {
    /**
     * Used as the folder name under /sdcard before Froyo.
     */
    public static final String EXTERNAL_STORAGE_DIR = ImageUtils.class.getPackage().getName();
    public static final BitmapFactory.Options DEFAULT_BITMAP_OPTIONS = new BitmapFactory.Options();
    static {
        // These options let the system purge decoded pixel memory and re-decode it from a shared
        // input.
        DEFAULT_BITMAP_OPTIONS.inPurgeable = true;
        DEFAULT_BITMAP_OPTIONS.inInputShareable = true;
    }
    private static final String LOG_TAG = "ImageUtils";
    private static final String TAG = "HLNCursorAdapter";
    private static GenericAsyncCache<Uri, Bitmap, Uri> cache;
    /**
     * The cache is created once with the first fetcher passed in; later calls return that cache
     * and ignore their argument.
     */
    public static GenericAsyncCache<Uri, Bitmap, Uri> getOrCreateCache(CacheItemFetcher<Bitmap, Uri> fetchRunner) {
        if (cache == null) {
            cache = new GenericAsyncCache<Uri, Bitmap, Uri>(fetchRunner);

        }
        return cache;
    }

    /**
     * Returns null when the uri cannot be opened or its data cannot be decoded.
     */
    public static Bitmap loadBitmap(Context context, Uri imgUri) {
        Bitmap img = null;
        InputStream imgData = null;

        try {
            imgData = context.getContentResolver().openInputStream(imgUri);
            img = BitmapFactory.decodeStream(imgData);
        } catch (FileNotFoundException e) {
            //ignore.. and return null
        } finally {
            if (imgData != null) {
                try {
                    imgData.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return img;

    }

    /**
     * This method loads images through the bitmap cache. Images not yet cached are loaded
     * directly and put into the cache; the placeholder is shown when no bitmap is available.
     */
    public static void loadImageThroughCache(Uri imgUri, BitmapAttacher attacher, BitmapFetcher fetcher, Bitmap displayWhileLoading) {
        cache = ImageUtils.getOrCreateCache(fetcher);

        // On a miss the bitmap is decoded synchronously on the calling thread, and only stored
        // when decoding succeeds, so a failed uri is tried again next time.
        if(!cache.containsKey(imgUri)) {
            Bitmap b = loadBitmap(fetcher.getContext(), imgUri);
            if(b != null) {
                cache.putValue(imgUri, b, imgUri);
                attacher.setBitmap(b);
            } else {
                attacher.setBitmap(displayWhileLoading);
            }

        } else {
            // A null from the cache shows the placeholder instead.
            Bitmap b = cache.getValue(imgUri, true, attacher, true);

            if(b != null) {
                attacher.setBitmap(b);
            } else {
                attacher.setBitmap(displayWhileLoading);
            }
        }
    }


    /**
     * This method retrieves the base storage directory that we can use for file storage.  This could be either
     * internal or external depending on the SDK version being used.
     */
    public static File getSharedStorageDirectory(Context context) {
        File sharedStorageDirectory = null;
        Log.d(LOG_TAG, "SDK Level sdk = " +Build.VERSION.SDK);
        Log.d(LOG_TAG, "SDK Level sdk int = " + Build.VERSION.SDK_INT);
        Log.d(LOG_TAG, "SDK Level codename = " +Build.VERSION.CODENAME);
        Log.d(LOG_TAG, "SDK Level Release = " +Build.VERSION.RELEASE);

        // getExternalFilesDir exists from Froyo on and returns null when external storage is
        // unavailable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File maybeExternalStorageDir = context.getExternalFilesDir(null);

            if(maybeExternalStorageDir!=null && maybeExternalStorageDir.canWrite()) {
                //return the external storage directory
                sharedStorageDirectory = maybeExternalStorageDir;
            } else {
                //the sd card is read only or unavailable.. just use internal storage.
                sharedStorageDirectory = context.getFilesDir();
            }

        } else {
            // if externalStorageDirectory can be written to, then return that directory
            File externalStorageDir = new File("/sdcard");
            if(externalStorageDir.isDirectory() && externalStorageDir.canWrite()) {
                try {
                    sharedStorageDirectory = new File(externalStorageDir.getCanonicalPath().toString() + File.separator + EXTERNAL_STORAGE_DIR);
                    // The directory is returned even if mkdir does not create it.
                    if(!sharedStorageDirectory.exists()) {
                        //try to create the app cache folder
                        sharedStorageDirectory.mkdir();
                    }
                    return sharedStorageDirectory;
                } catch(IOException e) {

                }
            }
            //fallback to just using app internal storage
            sharedStorageDirectory = context.getFilesDir();
        }

        return sharedStorageDirectory;
    }

    /**
     * Reflection lets this run below Froyo; any reflective failure falls back to /sdcard. Only the
     * root is canonicalized, so callers should pass a canonical path for the prefix test to match.
     */
    public static boolean isExternalStoragePath(String path, Context context) throws IOException {
        boolean externalStorage = false;

        File externalStorageRoot = null;
        try {
            //only exists as of froyo, so we have to reflect it
            String methodName = "getExternalFilesDir";

            Class someClass = context.getClass();
            Method preferredMethod = someClass.getMethod(methodName, new Class[] {String.class});

            // A single null argument asks for the top-level external files directory.
            Object returnValue = preferredMethod.invoke(context, new Object[]{null});
            externalStorageRoot = (File)returnValue;

        } catch (SecurityException e) {
            //fallthrough
        } catch (NoSuchMethodException e) {
            //fallthrough
        } catch (IllegalArgumentException e) {
            //fallthrough
        } catch (IllegalAccessException e) {
            //fallthrough
        } catch (InvocationTargetException e) {
            //fallthrough
        }

        if(externalStorageRoot == null) {
            externalStorageRoot = new File("/sdcard"); //fall back to /sdcard if all else fails
        }

        if(path.startsWith(externalStorageRoot.getCanonicalPath())) {
            externalStorage = true;
        } else {
            externalStorage = false;
        }

        return externalStorage;
    }

}
