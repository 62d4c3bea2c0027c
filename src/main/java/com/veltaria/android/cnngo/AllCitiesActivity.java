/*
 * Shows all cities as a grid of pictures and opens HomeCityActivity for the city the user taps.
 * The city list is fetched once in the background and cached on the application object. On success
 * it is turned into a parallel list of maps holding a display name and a drawable, which the
 * adapter binds by position. Touches on a grid cell become messages for a Handler, which
 * highlights the cell on press and starts the city screen on release.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllCitiesActivity extends BaseGalleryActivity {
	
	/**
	 * These are the message codes sent to cityHandler; their values match MotionEvent's
	 * ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
	 */
	private static final int ACTION_DOWN = 0;
	private static final int ACTION_UP = 1;
	private static final int ACTION_CANCEL = 3;
	
	/**
	 * These hold the position and views of the last pressed cell; they are set on ACTION_DOWN and
	 * read by cityHandler for the following UP or CANCEL message.
	 */
	private int currentPosition = 0;
	private View[] focusViews;
	
	/**
	 * itemList and list run in parallel: index i in both refers to the same city, since list is
	 * built by walking itemList in order.
	 */
	private ArrayList<CityItem> itemList;
	private ArrayList<Map<String, Object>> list;
	private GridView gridView;
	private CityAdapter cityAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		gridView = (GridView) findViewById(R.id.gridview);
		
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.city;
	}

	@Override
	protected void preLocalData() {
		list = new ArrayList<Map<String, Object>>();
		itemList = new ArrayList<CityItem>();
		
		initLoadingDialog();
	}

	@Override
	protected void preRemoteData() {

		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {

				// The list is read from the application cache filled by doSeverRequest, not from
				// result, which is always null.
				itemList = cnngoApplication.cityList;
				
				for (CityItem item : itemList) {
					String name = item.name;
					String city = item.city;
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("city_name", name);

					// Every entry gets city_name, but city_image is set only for the names below.
					// For hong-kong, seoul, shanghai and tokyo, the city label decides between two
					// drawables: the label named in the later branch selects the drawable ending
					// in 2, and any other label selects the plain one.
					if (name.equalsIgnoreCase("bangkok")) {
						map.put("city_image", R.drawable.bangkok);
					} else if (name.equalsIgnoreCase("hong-kong") && !city.equals("繁體中文")) {
						map.put("city_image", R.drawable.hongkong);
					} else if (name.equalsIgnoreCase("mumbai")) {
						map.put("city_image", R.drawable.mumbai);
					} else if (name.equalsIgnoreCase("seoul") && !city.equals("한글")) {
						map.put("city_image", R.drawable.seoul);
					} else if (name.equalsIgnoreCase("shanghai") &&! city.equals("简体中文")) {
						map.put("city_image", R.drawable.shanghai);
					} else if (name.equalsIgnoreCase("singapore")) {
						map.put("city_image", R.drawable.singapore);
					} else if (name.equalsIgnoreCase("sydney")) {
						map.put("city_image", R.drawable.sydney);
					} else  if (name.equalsIgnoreCase("tokyo") && !city.equals("日本語")) {
						map.put("city_image", R.drawable.tokyo);
					} else if (name.equalsIgnoreCase("shanghai") && city.equals("简体中文")){
						map.put("city_image", R.drawable.shanghai2);
					} else if (name.equalsIgnoreCase("hong-kong") && city.equals("繁體中文")){
						map.put("city_image", R.drawable.hongkong2);
					} else if (name.equalsIgnoreCase("seoul") && city.equals("한글")){
						map.put("city_image", R.drawable.seoul2);
					} else if (name.equalsIgnoreCase("tokyo") && city.equals("日本語")){
						map.put("city_image", R.drawable.tokyo2);
					}
					list.add(map);
				}
				
				gridView.setVisibility(View.VISIBLE);
				cityAdapter = new CityAdapter();
				gridView.setAdapter(cityAdapter);
				loadingDialog.cancel();
				
			}

			@Override
			protected void doFailed(Object result) {
				loadingDialog.cancel();
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				
				// Only the first visit makes the network call; later visits reuse the list kept on
				// cnngoApplication.
				if (cnngoApplication.cityList == null) {
					
					cnngoApplication.cityList = CnngoService.getInstance()
							.getCityList();
				}
				
				return null;
			}
		}.execute();

	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebinding inflates fresh item views, which drops any pressed highlight left on a cell
		// when returning to this screen.
		if (cityAdapter != null) {
			cityAdapter.notifyDataSetChanged();
		}
		
	}
	
	public class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return list.get(position);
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
	
	@Override
	protected View bindListItemView(final int position, View convertView, ViewGroup parent) {

		Map<String, Object> map = list.get(position);
		final CityItem item = itemList.get(position);
		
		// A new item view is inflated on every call and convertView is never reused, so each touch
		// listener captures views that belong only to this cell.
		View view = getLayoutInflater().inflate(R.layout.city_item, parent, false);
		final View cityView = view.findViewById(R.id.city_view);
		final TextView topNameView = (TextView) view.findViewById(R.id.city_name_top);
		final TextView bottomNameView = (TextView) view.findViewById(R.id.city_name_bottom);
		
		// Names alternate between top and bottom. Position 0 gives (0+1)%2 = 1, so the name goes
		// below the picture; position 1 gives 0, so it goes above.
		if ((position + 1) % 2 == 0) {
			topNameView.setVisibility(View.VISIBLE);
			bottomNameView.setVisibility(View.GONE);
			topNameView.setText(item.city);
		} else {
			topNameView.setVisibility(View.GONE);
			bottomNameView.setVisibility(View.VISIBLE);
			bottomNameView.setText(item.city);
		}
		
		Log.d("CNNGo", "get view position image = " + (Integer)map.get("city_image"));
		
		ImageView city_image = (ImageView) view.findViewById(R.id.city_image);
		city_image.setBackgroundResource((Integer)map.get("city_image"));
		
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				
				Log.d("CNNGo", "action = " + action);
				
				// DOWN and UP return true so the cell keeps receiving the gesture; MOVE and CANCEL
				// return false and leave the event unhandled by this listener.
				if (action == MotionEvent.ACTION_DOWN) {
					Log.d("CNNGo", "ACTION_DOWN");
					currentPosition = position;
					focusViews = new View[3];
					focusViews[0] = cityView;
					focusViews[1] = topNameView;
					focusViews[2] = bottomNameView;
					
					Message msg = new Message();
					msg.what  = ACTION_DOWN;
					cityHandler .sendMessage(msg);
				} else if (action == MotionEvent.ACTION_UP) {
					Log.d("CNNGo", "ACTION_UP");
					Message msg = new Message();
					msg.what  = ACTION_UP;
					cityHandler .sendMessage(msg);
				}  else if (action == MotionEvent.ACTION_MOVE) {
					Log.d("CNNGo", "ACTION_MOVE");
					return false;
				} else if (action == MotionEvent.ACTION_CANCEL) {
					Log.d("CNNGo", "ACTION_CANCEL");
					Message msg = new Message();
					msg.what  = ACTION_CANCEL;
					
					cityHandler .sendMessage(msg);
					return false;
				}
				
				return true;
			}
		});
		
	
		return view;
	}
	
	/**
	 * The handler is created while the activity is constructed, so it handles messages on that
	 * thread's looper, which is the main thread for an activity.
	 */
	private Handler cityHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {   
		        switch (msg.what) {   
		                case ACTION_UP:     
		                	
		                	CityItem item = itemList.get(currentPosition);
		                	Intent intent = new Intent(AllCitiesActivity.this, HomeCityActivity.class);
		                	// If the tapped city is already the current one, the existing
		                	// HomeCityActivity is brought to the front instead of a new instance
		                	// being started.
		                	if (item.city.equals(cnngoApplication.city)) {
		        		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);    
		        			}
		        			intent.putExtra("city_item", item);
		        			startActivity(intent);
		                	break;    
		                case ACTION_DOWN:
		                	
		                	focusViews[0].setBackgroundResource(R.drawable.focus_bg);
		                	focusViews[1].setSelected(true);
		                	focusViews[2].setSelected(true);
		                	break;
		                case ACTION_CANCEL:
		                	
		                	focusViews[0].setBackgroundResource(msg.arg1);
		                	focusViews[1].setSelected(false);
		                	focusViews[2].setSelected(false);
		                	break;
		                	
		        }
		    };   
	};
}
