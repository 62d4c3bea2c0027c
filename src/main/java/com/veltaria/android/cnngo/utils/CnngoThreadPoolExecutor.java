package com.veltaria.android.cnngo.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool for image downloads (ThreadPoolTask): three threads, and a queue that keeps
 * every task, so each queued image is loaded once.
 */
public class CnngoThreadPoolExecutor extends ThreadPoolExecutor {

	private static CnngoThreadPoolExecutor commonInstance;

	private CnngoThreadPoolExecutor() {
		super(3, 3, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		allowCoreThreadTimeOut(true);
	}

	public static synchronized CnngoThreadPoolExecutor getCommonInstance() {
		if (commonInstance == null) {
			commonInstance = new CnngoThreadPoolExecutor();
		}
		return commonInstance;
	}
}
