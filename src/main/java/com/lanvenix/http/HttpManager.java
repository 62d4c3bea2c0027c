/*
 * Static front end that routes HTTP loads, web service calls, cache operations and condition
 * signals to a bound HttpManagerService. init starts and binds the service and counts references,
 * and stop decrements the count and tears the binding down when it reaches zero. Until
 * onServiceConnected runs, loads, web service calls and cache requests wait in two static lists
 * and are replayed in order after binding. Throttle, script and condition calls made before then
 * are not kept. Requests carrying condition bits are gated by isRequestReady, which asks the
 * IConditionManager registered for each bit.
 */
package com.lanvenix.http;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import yeti.parser.ParserException;

public class HttpManager {
	final static String LOG_TAG = "HttpManager";

	public final static String ERROR_DOMAIN = "HttpManagerErrorDomain";
	/**
	 * Codes paired with ERROR_DOMAIN when building Error values such as ERROR_NO_NETWORK below.
	 */
	public final static int ERROR_CODE_OBJECT_NOT_IN_CACHE = 100;
	public final static int ERROR_CODE_INVALID_HTTP_RESPONSE = 101;
	public final static int ERROR_CODE_INVALID_IMAGE_BINARY = 102;
	public final static int ERROR_CODE_NO_NETWORK = 103;
	public final static int ERROR_CODE_PROTOCOL_EXCEPTION = 104;
	public final static int ERROR_CODE_IO_EXCEPTION = 105;
	public final static int ERROR_CODE_UNSUPPORTED_ENCODING = 106;
	public final static int ERROR_CODE_INVALID_JSON_ARRAY = 107;
	public final static int ERROR_CODE_INVALID_JSON_OBJECT = 107;
	public final static int ERROR_CODE_CANNOT_REACH_CONDITION = 108;
	public final static int ERROR_CODE_REQUEST_CANCELLED = 109;
	public final static int ERROR_CODE_TIMEOUT = 110;
	public final static int ERROR_CODE_BODY_ERROR = 111;
	public final static int ERROR_CODE_INVALID_REQUEST = 112;
	public final static int ERROR_CODE_EXCEPTION_WHILE_CONVERTING = 113;
	public final static int ERROR_CODE_UNKNOWN_EXCEPTION= 114;

	public final static Error ERROR_NO_NETWORK = new Error(ERROR_DOMAIN, ERROR_CODE_NO_NETWORK, "No network error");

	/**
	 * Null until onServiceConnected assigns it; every forwarding method checks it to choose
	 * between calling the service and buffering or dropping the call.
	 */
	private static HttpManagerService service = null;
	static Context context = null;
	static IHttpManagerDelegate delegate = null;
	/**
	 * Maps a single condition bit, a power of two, to the manager that handles it.
	 */
	private static HashMap<Long, IConditionManager> conditionManagers = null;
	/**
	 * Number of init calls not yet matched by stop; the service is torn down when it returns to
	 * zero.
	 */
	private static int referenceCount = 0;
	private static ConnectivityManager connectivity = null;
	/**
	 * True from the bind in init until onServiceConnected, so repeated init calls don't start a
	 * second bind.
	 */
	private static boolean launchingService = false;

	// for requests that are made prior to the service being created and connected
	private static ArrayList<LoadRequestRecord> temporaryLoadQueue = null;
	/**
	 * Buffered cache requests, replayed in insertion order once the service connects and then set
	 * back to null.
	 */
	private static ArrayList<CacheRequest> temporaryCacheQueue = null;

	//
	// Can't be instantiated
	//
	private HttpManager() {
		assert false : "HttpManager should not have any instances";
	}

	/**
	 * Sends the request straight to the service when bound, otherwise appends it to
	 * temporaryCacheQueue, creating the list on first use.
	 */
	private static void enqueueCacheRequest(CacheRequest req) {
		if(service != null)		{
			service.execute(req);		
		} else 		{
			if(temporaryCacheQueue == null)			{
				temporaryCacheQueue = new ArrayList<CacheRequest>();
			}
				
			temporaryCacheQueue.add(req);
		}
	}
	
	//
	// Call it from your application
	//
	public static void init(Context anApplicationContext, IHttpManagerDelegate aDelegate) {
		referenceCount++;
		// Launches on the first reference, or relaunches when onServiceDisconnected has nulled the
		// service and no bind is pending; otherwise only the count grows and this call's context
		// and delegate are ignored.
		if (referenceCount == 1 || (service == null && ! launchingService)) {
			launchingService = true;
			context = anApplicationContext;
			delegate = aDelegate;
			connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Intent svc = new Intent(anApplicationContext, HttpManagerService.class);
			// startService makes it a started service, so it is not destroyed merely because the
			// binding is later dropped.
			anApplicationContext.startService(svc);
			anApplicationContext.bindService(new Intent(anApplicationContext,HttpManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	//
	// Stops the service if no one else has a reference to it.
	//
	public static void stop() {
		referenceCount--;
		// If the count reaches zero before the connection arrives, service is still null here and
		// onServiceConnected performs the teardown instead.
		if (referenceCount == 0 && service != null) {			
			service.terminate();
			context.unbindService(serviceConnection); 
			service = null;
		}
	}

	//
	// Sets how long the service waits after it thinks it should shutdown
	// before the service actually stops (millis).
	//
	public static void setShutdownDelay(long milliseconds) {
		// Writes a static field directly, so it takes effect even before binding.
		HttpManagerService.shutdownDelay = milliseconds;
	}

	public static void setCacheThrottle(int cacheThrottle) {
		// With no binding yet, the value is only logged and discarded, not stored for later.
		if (service != null)
			service.cacheThrottle.setMaxWeight(cacheThrottle);
		else
			Log.w(LOG_TAG, "Cannot set cache throttle until the service is bound");
	}

	public static void setNetworkThrottle(int networkThrottle) {
		if (service != null)
			service.networkThrottle.setMaxWeight(networkThrottle);
		else
			Log.w(LOG_TAG, "Cannot set network throttle until the service is bound");
	}

	//
	// Registers the manager for every condition bit set in the mask.
	//
	public static void registerConditionManager(long conditionMask, IConditionManager manager) {
		// Walks bits 1, 2, 4, ... up to bit 62; shifting into the sign bit makes currentBit
		// negative and ends the loop. Mask 5 (binary 101) registers the manager under keys 1 and
		// 4, replacing any earlier manager for those bits.
		long currentBit = 1;
		while(currentBit > 0) {
			if ((conditionMask & currentBit) != 0) {
				// The map is created on first use, before or after the service connects.
				if (conditionManagers == null) conditionManagers = new HashMap<Long, IConditionManager>();
				conditionManagers.put(currentBit, manager);
			}
			currentBit = currentBit << 1;
		}
	}
	
	public static void setScript(String script) throws ParserException 
	{
		// Unlike loads, script calls made before binding are silently dropped.
		if(service != null)	{
			service.setScript(script);
		} 
	}

	public static void setScript(InputStream stream, String charset) throws IOException, ParserException 
	{
		if(service != null)	{
			service.setScript(stream, charset);
		} 
	}

	public static void setScript(InputStream stream) throws IOException, ParserException 
	{
		if(service != null)	{
			service.setScript(stream);
		} 

	}

	
	public static void conditionReached(long conditions) {
		// Condition signals are dropped while no service is bound.
		if (service != null) service.conditionReached(conditions);
	}

	public static void conditionLost(long conditions) {
		if (service != null) service.conditionLost(conditions);
	}

	public static void conditionWillNotBeReached(long conditions) {
		if (service != null) service.conditionWillNotBeReached(conditions);
	}

	public static boolean isOnWiFi() {
		// Needs init to have run, since connectivity is only set there; a connected non-WiFi
		// network returns false.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	public static boolean isConnected() {
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null) return false;
		return info.isConnected();
	}

	public static long getDefaultCacheExpirationInterval() {
		// In milliseconds: 1000*60*60*24 = 86,400,000, which fits in an int before widening to
		// long.
		return 1000 * 60 * 60 * 24; // 24 hours
	}

	public static void loadUrl(String url, CacheMode cacheMode, ILoadGroup loadGroup, ILoadRequestListener delegate, Object ... options) {
		// First check invariants.
		// 1. don't load null URL;
		// 2. options must contain an even number of parameters
		if(url == null)			{
			throw new HttpManagerException("Cannot load null urls");
		}
		
		// Options are flat key-value pairs such as (LoadOptions.REQUEST_ID, "abc"), so length 2
		// passes and length 3 throws because a key lacks its value.
		if(options.length %2 > 0 )	{
			throw new HttpManagerException("Options must contain an even number of parameters");
		}
		

		if(service != null)		{
			Log.v(LOG_TAG,"Sending request directly to service [" + url + "]");
			
			service.loadUrl(url, cacheMode, loadGroup, delegate, options);		
		} else 		{
			// queue it up to be passed in when we're ready to load it
			Log.v(LOG_TAG,"Queueing request  [" + url + "]");
			
			// The buffered load keeps its arguments in a LoadRequestRecord and is replayed in
			// order by onServiceConnected.
			if(temporaryLoadQueue  == null)			{
				temporaryLoadQueue = new ArrayList<LoadRequestRecord>();
			}
			
			temporaryLoadQueue.add(new LoadRequestRecord(url, cacheMode, loadGroup, delegate, options));
		}
	}
	
	public static void cancelRequestForListener(String requestIdOrUrl, ILoadRequestListener listener, boolean killIfLast) 	{
		if(service != null)		{
			Log.v(LOG_TAG,"Cancelling request [" + requestIdOrUrl + "]");
			
			service.cancelRequest(listener, requestIdOrUrl, killIfLast);
		} else 		{
			Log.v(LOG_TAG,"Unqueueing request  [" + requestIdOrUrl + "]");
			
			if(temporaryLoadQueue  == null)			{
				return;
			}
			
			// Before binding, a record matches by its request ID option or URL and by listener
			// identity, and only the first match is removed.
			for(int i=0; i<temporaryLoadQueue.size(); i++) 			{
				LoadRequestRecord r = temporaryLoadQueue.get(i);
				
				if(r.isRequestId(requestIdOrUrl) && r.listener == listener)				{
					// this the one!
					temporaryLoadQueue.remove(i);
					break;
				}
			}
		}
	}
	
	public static void cancelAllRequestsForListener(ILoadRequestListener listener, boolean killIfLast) 	{
		if(service != null)		{
			Log.v(LOG_TAG,"Cancelling all requests for " + listener);
			
			service.cancelAllRequests(listener, killIfLast);
		} else 		{
			Log.v(LOG_TAG,"Unqueueing all requests for " + listener);
			
			if(temporaryLoadQueue  == null)			{
				return;
			}
			
			// Iterates backwards so removing index i doesn't shift the entries not yet visited.
			for(int i=temporaryLoadQueue.size()-1; i>=0; i--) 			{
				LoadRequestRecord r = temporaryLoadQueue.get(i);
				
				if(r.listener == listener)				{
					temporaryLoadQueue.remove(i);
				}
			}
		}
	}
	/**
	 * Every cache operation below goes through enqueueCacheRequest and is buffered if the service
	 * isn't bound.
	 */
	public static void clearCacheForUrl(String url) 	{
		CacheRequest r = new CacheRequest(CacheRequest.TYPE_CLEAR_CACHE, url);
		enqueueCacheRequest(r);
	}

	public static void clearCacheForUrlIfOlderThan(String url, long timestamp) {
		CacheRequest r = new CacheRequest(url, timestamp);
		enqueueCacheRequest(r);
	}
	
	public static void lockUrl(String url, String lockKey) 	{
		CacheRequest r = new CacheRequest(CacheRequest.TYPE_LOCK_URL, url, lockKey);
		enqueueCacheRequest(r);
	}
	
	public static void unlockUrl(String url, String lockKey) 	{
		CacheRequest r = new CacheRequest(CacheRequest.TYPE_UNLOCK_URL, url, lockKey);
		enqueueCacheRequest(r);
	}
	
	public static void unlockAllUrlsWithLockId(String lockKey) 	{
		CacheRequest r = new CacheRequest(CacheRequest.TYPE_UNLOCK_LOCK, lockKey);
		enqueueCacheRequest(r);
	}
	
	public static void clearAllCache() 	{
		CacheRequest r = new CacheRequest(CacheRequest.TYPE_CLEAR_ALL);
		enqueueCacheRequest(r);
	}

	public static void dumpCache( ) 	{
		CacheRequest r = new CacheRequest(CacheRequest.TYPE_DUMP_CACHE);
		enqueueCacheRequest(r);
	}
	
	public static void saveToCache(String url, String value, String contentType, long cacheExpirationInterval )	{
		CacheRequest r = new CacheRequest(url, value, contentType ,cacheExpirationInterval );
		enqueueCacheRequest(r);		
	}
	
	static void executeWebService(WebService webService) 	{
		if(service != null)		{
			Log.v(LOG_TAG,"Sending web service request directly to service [" + webService.name+ "]");
			
			service.executeWebService(webService);
		} else 		{
			// queue it up to be passed in when we're ready to load it
			Log.v(LOG_TAG,"Queueing web service request  [" + webService.name+ "]");
			
			// Shares the load queue with loadUrl, so web service calls and URL loads replay in the
			// order they were made.
			if(temporaryLoadQueue  == null)			{
				temporaryLoadQueue = new ArrayList<LoadRequestRecord>();
			}
			
			temporaryLoadQueue.add(new LoadRequestRecord(webService));
		}
	
	}
	
	//
	// Return true if all conditions are met, else false.
	//
	static boolean isRequestReady(final LoadRequest request, boolean initiate, Handler mainThreadHandler) {
		// A request with no condition bits is ready at once, without consulting any manager.
		boolean conditionsSatisfied = (request.conditions == 0);
		if (!conditionsSatisfied) {
			if (conditionManagers == null || conditionManagers.size() == 0)
				throw new RuntimeException("No condition managers specified");
			long currentBit = 1;
			conditionsSatisfied = true;
			// Condition managers are asked to initiate conditions on the main thread.
			while(currentBit > 0) {
				if ((request.conditions & currentBit) != 0) {
					final IConditionManager manager = conditionManagers.get(currentBit);
					// A set bit with no registered manager throws instead of counting as an unmet
					// condition.
					if (manager == null) throw new RuntimeException("No condition manager specified for condition " + currentBit);
					if (!manager.isConditionMet(currentBit)) {
						// Copied into a final local because the Runnable captures it while
						// currentBit keeps changing.
						final long condition = currentBit;
						conditionsSatisfied = false;
						if (initiate) {
							Log.i(LOG_TAG, "Initiating condition " + condition);
							
							mainThreadHandler.post(new Runnable() { public void run() { manager.requireCondition(condition, request); }});
						}
					}
				}
				currentBit = currentBit << 1;
			}
		}
		return conditionsSatisfied;
	}

	/**
	 * On connection, adopts the service, then flushes buffered cache requests, calls
	 * startUpCompleted, and replays buffered loads and web service calls, in that order.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {			
			HttpManagerService.LocalBinder httpBinder = (HttpManagerService.LocalBinder)binder;
			service = httpBinder.getService();
			launchingService = false;
			// stop brought the count to zero while the bind was pending, so the just-connected
			// service is terminated and unbound at once.
			if (referenceCount <= 0) {
				service.terminate();
				context.unbindService(serviceConnection);
				service = null;
				return;
			}
		
			Log.i(LOG_TAG, "bound to service");
			// The map is kept, so registrations made before the connection are not dropped.
			if (conditionManagers == null) conditionManagers = new HashMap<Long, IConditionManager>();
			// The delegate hears of the connection before any buffered work is sent.
			if (delegate != null) delegate.onHttpManagerServiceConnect();
			
			if(temporaryCacheQueue != null)			{
				for (int i = 0; i< temporaryCacheQueue.size(); i++) {
				     CacheRequest r = temporaryCacheQueue.get(i);
				     service.execute(r);
				}
				// Nulling the queue lets enqueueCacheRequest start a fresh list if the service is
				// later lost.
				temporaryCacheQueue = null;
			}

			service.startUpCompleted();
			Log.i(LOG_TAG, "service bound and started - will proceed to accumulated queues");
						
			// replay the requests that were queued before the service was bound
			if(temporaryLoadQueue  != null)			{
				for (int i = 0; i< temporaryLoadQueue.size(); i++) {
				     LoadRequestRecord r = temporaryLoadQueue.get(i);
				     // A record holds either a web service or load arguments; a non-null service
				     // field selects the web service path.
				     if(r.service != null)					{
				    	 service.executeWebService(r.service);				    	 
				     } else 					{
						service.loadUrl(r.url, r.cacheMode, r.loadGroup, r.listener,r.options);
				     }
				 }
				
				temporaryLoadQueue = null;
			}

			Log.i(LOG_TAG, "service fully started");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service is unexpectedly broken.
			service = null;
			// Later calls buffer again, and a subsequent init relaunches because service is null
			// and no launch is pending.
			Log.i(LOG_TAG, "woops!  unbound from to service - how did that happen?!");
		}
	};

}
