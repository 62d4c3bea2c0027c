/*
 * Fetches the 13 newest items, chooses the first suitable one as the application's homeItem, and
 * stores the others in the application's shared homeLatestList. The Handler variant also queues
 * image downloads on the common thread pool: a bPath task for the home item and an sPath task for
 * every item, each reporting to the handler with its message type. The network fetch blocks the
 * calling thread in both variants.
 */
package com.veltaria.android.cnngo.service;

import android.app.Activity;
import android.os.Handler;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.utils.CnngoThreadPoolExecutor;
import com.veltaria.android.cnngo.utils.ThreadPoolTask;

import java.util.ArrayList;

/**
 * This class get the HomeLatest list
 */
public class HomeService {
	
	public void loadHomeLatestData(Activity context, Handler mHandler, int bType, int sType) {
		CnngoThreadPoolExecutor threadPoolExecutor = CnngoThreadPoolExecutor
				.getCommonInstance();
		CnngoApplication application = (CnngoApplication) context.getApplicationContext();
		boolean isHome = false;
		int limit = 13;
		int index = -1;
		ArrayList<Item> itemList = CnngoService.getInstance().fetchFreshLatest(limit);
		// The bound matches the fetch limit, so at most 13 items are visited even if the server
		// returns more.
		for (int i = 0; i < limit && i < itemList.size(); i++) {
			Item item = itemList.get(i);
			// Only the first item with a bPath gets the extra bType task; it also gets the sPath
			// task below like every other item.
			if (!isHome && item.bPath != null) {
				application.homeItem = item;
				threadPoolExecutor.execute(new ThreadPoolTask(item.bPath, true, mHandler,
						bType));
				isHome = true;
				index = i;
			}
			threadPoolExecutor.execute(new ThreadPoolTask(item.sPath, false, mHandler,
					sType));
		}
		// The home item is removed so it is not listed twice. An existing homeLatestList is
		// cleared first so repeated calls replace its items.
		if (index >= 0) {
			itemList.remove(index);
		}
		if (application.homeLatestList == null) {
			application.homeLatestList = new ArrayList<Item>();
		}else{
			application.homeLatestList.clear();
		}
		application.homeLatestList.addAll(itemList);
	}

	public void loadHomeLatestData(Activity context) {
		CnngoApplication application = (CnngoApplication) context.getApplicationContext();
		boolean isHome = false;
		int limit = 13;
		int index = -1;
		ArrayList<Item> itemList = CnngoService.getInstance().fetchFreshLatest(limit);
		for (int i = 0; i < limit && i < itemList.size(); i++) {
			Item item = itemList.get(i);
			// Unlike the Handler variant, the home item must also have type "article", and no
			// image tasks are queued.
			if (!isHome && item.bPath != null && item.type.equals("article")) {
				application.homeItem = item;
				isHome = true;
				index = i;
			}
		}
		if (index >= 0) {
			itemList.remove(index);
		}
		if (application.homeLatestList == null) {
			application.homeLatestList = new ArrayList<Item>();
		}else{
			application.homeLatestList.clear();
		}
		application.homeLatestList.addAll(itemList);
	}
}
