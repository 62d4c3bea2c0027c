/*
 * Base class for list screens whose rows are built by the subclass: ImageAdapter passes every
 * getView call to the abstract bindListItemView and reads items from latestList. onCreate makes
 * the adapter and a small thread pool before calling super.onCreate, so both exist while the base
 * activity sets up.
 */
package com.veltaria.android.cnngo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SectionItem;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * BaseHomeActivity for ListView Adapter
 * 
 */
public abstract class BaseHomeActivity extends BaseActivity {

	protected ImageAdapter imageAdapter;
	protected ArrayList<Item> latestList;
	protected ArrayList<SectionItem> sections;

	protected ThreadPoolExecutor threadPool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageAdapter = new ImageAdapter();
		// The pool keeps 2 core threads and queues up to 3 tasks. Once the queue is full it grows
		// to 6 threads, and extra threads end after 3 idle seconds. When all 6 are busy and the
		// queue is full, the oldest queued task is dropped to admit the new one.
		threadPool = new ThreadPoolExecutor(2, 6, 3, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(3), // arrayBlockingQueue
				new ThreadPoolExecutor.DiscardOldestPolicy());
		super.onCreate(savedInstanceState);
	}
	
	protected abstract View bindListItemView(int position, View convertView,
			ViewGroup parent);

	/**
	 * ListView imageAdapter
	 * 
	 */
	public class ImageAdapter extends BaseAdapter {

		public int size;

		@Override
		public int getCount() {
			// The row count comes from this field, not from latestList, and starts at 0, so the
			// owner must set it for any rows to show.
			return size;
		}

		@Override
		public Item getItem(int position) {
			if (latestList != null && latestList.size() != 0) {
				return latestList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindListItemView(position, convertView, parent);
		}

	}

}
