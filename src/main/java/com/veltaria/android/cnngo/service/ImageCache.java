/*
 * Keeps decoded bitmaps in one process-wide map keyed by URL; get, put and remove are synchronized
 * on the instance. removeAll recycles and drops every bitmap on a new thread, so it returns before
 * the map is empty.
 */
package com.veltaria.android.cnngo.service;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ImageCache {
	private static ImageCache imageCache = new ImageCache();
	
	private HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
	
	public static ImageCache getInstance(){
		return imageCache;
	}
	
	public synchronized Bitmap getImageFromCache(String url){
		return map.get(url);
	}
	
	public synchronized void putImageToCache(String url, Bitmap bitmap){
		map.put(url, bitmap);
	}
	
	public synchronized void removeImageFromCache(String url){
		map.remove(url);
	}
	
	public void removeAll(){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// This lock is the same monitor the accessor methods use, so no get or put
				// interleaves with the clearing.
				synchronized (ImageCache.this) {
				Set<String> keySet = map.keySet();
				Iterator<String> iterator = keySet.iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					Bitmap bitmap = map.get(key);
					if(bitmap != null){
						bitmap.recycle();
					}
				}
				map.clear();
				}
				
			}
		}).start();
	}
}
