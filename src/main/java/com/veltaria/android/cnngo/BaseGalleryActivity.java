/*
 * Base for screens that show latestList through ImageAdapter. The adapter reports the list's size
 * and items, uses the position as the id, and asks the subclass's bindListItemView for each row
 * view. Subclasses must assign latestList before the adapter is queried.
 */
package com.veltaria.android.cnngo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltaria.android.cnngo.bean.Item;

import java.util.List;

public abstract class BaseGalleryActivity extends BaseActivity {

	protected List<Item> latestList;
	protected ImageAdapter imageAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate because that runs init, whose preLocalData and
		// preRemoteData in subclasses may attach the adapter.
		imageAdapter = new ImageAdapter();
		super.onCreate(savedInstanceState);
	}

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return latestList.size();
		}

		@Override
		public Item getItem(int position) {
			return latestList.get(position);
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

	protected abstract View bindListItemView(int position, View convertView, ViewGroup parent);

}
