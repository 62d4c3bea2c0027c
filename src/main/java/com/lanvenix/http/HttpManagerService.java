/*
 * Routes HttpManager's loads through one bound service: onCreate builds the shared connection
 * manager, cookie context, default converters by content type, script root and Cache, then checks
 * timeouts every second. loadUrl reads its option pairs, joins a load already under way for the
 * same id or creates a LoadRequest, and schedule either starts it on a new thread or parks it in
 * waitingRequests. The condition callbacks later move parked requests to running, block running
 * ones or cancel them, and requestExecutionCompleted either reschedules a finished request or
 * forgets it. Nearly all state is guarded by the service's own monitor, since worker threads, the
 * timer thread and the main thread all call in.
 */
package com.lanvenix.http;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lanvenix.http.util.Shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import yeti.parser.ParserException;
import yeti.util.KitchenSink;
import yeti.vm.RootContext;
import yeti.vm.Script;
import yeti.vm.VMException;

/**
 * The service behind HttpManager. It keeps one LoadRequest per request id, starts each on its own
 * worker thread once its conditions are met, and holds what the requests share: the throttles, the
 * cookie store, the Cache and the configuration script.
 *
 * The script sees "strategy" (RetryStrategy) and "provider" (ServiceProvider) on its root, and
 * "request" (the LoadRequest) when it runs for one. setScript runs it once for its global settings;
 * configure runs it again before every attempt of a request.
 */
public class HttpManagerService extends Service {
	private static final String LOG_TAG = "HttpManager";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here, so a late destroy
	 * of an old service cannot null a newer one.
	 */
	static HttpManagerService instance = null;
	/**
	 * Milliseconds stopWhenIdle waits after terminate, and again between checks while work
	 * remains.
	 */
	static long shutdownDelay = 5000L;

	/**
	 * checkTimeouts first runs one second after onCreate, then every second, on the Shared timer
	 * thread.
	 */
	private static final long TIMEOUT_CHECK_INTERVAL = 1000L;

	/**
	 * Opened and purged in onCreate, closed in onDestroy.
	 */
	Cache cache;
	// lane 0 reads, lane 1 cache operations, lane 2 writes
	PrioritizingSemaphore cacheThrottle = new PrioritizingSemaphore(1, 3);
	PrioritizingSemaphore networkThrottle = new PrioritizingSemaphore(4);
	PrioritizingSemaphore converterThrottle = new PrioritizingSemaphore(2);
	/**
	 * Created in onCreate, which runs on the main thread, so everything posted here runs on the
	 * main thread.
	 */
	Handler mainThreadHandler;
	/**
	 * Registered in httpContext in onCreate, so requests executed with that context share its
	 * cookies.
	 */
	CookieStore cookieStore = new BasicCookieStore();
	HttpContext httpContext = new BasicHttpContext();
	/**
	 * Keyed by MIME type; onCreate maps text and JSON types to TextConverter and PNG, JPEG and GIF
	 * to BitmapConverter.
	 */
	Map<String, IDataConverter<?>> defaultConverters = new HashMap<String, IDataConverter<?>>();

	private final IBinder binder = new LocalBinder();
	/**
	 * Thread-safe because the per-timeout clients use it from many worker threads at once; shut
	 * down in onDestroy.
	 */
	private ClientConnectionManager connectionManager;
	/**
	 * One client per inactivity timeout in milliseconds, created on first use and kept, so
	 * requests with the same timeout share it.
	 */
	private HashMap<Long, HttpClient> httpClients = new HashMap<Long, HttpClient>();

	private KitchenSink root;
	private RootContext rootContext;
	/**
	 * Null until setScript; runScript does nothing while it is null.
	 */
	private Script script = null;

	// every request by id; the ones waiting for their conditions; the ones running
	private HashMap<String, LoadRequest> requests = new HashMap<String, LoadRequest>();
	private ArrayList<LoadRequest> waitingRequests = new ArrayList<LoadRequest>();
	private HashSet<LoadRequest> runningRequests = new HashSet<LoadRequest>();
	/**
	 * Counted by stopWhenIdle so the service does not stop while a cache operation is still open.
	 */
	private HashSet<CacheRequest> cacheRequests = new HashSet<CacheRequest>();
	/**
	 * Wall-clock milliseconds of the latest registerSuccessfulLoad call; 0 until one.
	 */
	private long lastSuccessfulLoad = 0L;

	private TimerTask timeoutCheck;
	/**
	 * Set by terminate and cleared by startUpCompleted; stopWhenIdle acts only while it is true.
	 */
	private boolean terminating = false;

	public class LocalBinder extends Binder {
		/**
		 * Returns the live service object, so a client in the same process calls its methods
		 * directly.
		 */
		HttpManagerService getService() {
			return HttpManagerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mainThreadHandler = new Handler();

		// Must be set before any request uses httpContext, or its cookies would not reach
		// cookieStore.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Plain sockets on port 80 for http and the default SSL factory on 443 for https.
		connectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), schemes);

		defaultConverters.put("text/plain", TextConverter.instance);
		defaultConverters.put("text/html", TextConverter.instance);
		defaultConverters.put("text/xml", TextConverter.instance);
		defaultConverters.put("application/json", TextConverter.instance);
		defaultConverters.put("image/png", BitmapConverter.instance);
		defaultConverters.put("image/jpeg", BitmapConverter.instance);
		defaultConverters.put("image/gif", BitmapConverter.instance);

		root = new KitchenSink();
		// The sinks are handed the root before their descriptors are added under "strategy" and
		// "provider".
		RetryStrategy.setSink(root);
		ServiceProvider.setSink(root);
		root.addDescriptor("strategy", RetryStrategy.descriptor());
		root.addDescriptor("provider", ServiceProvider.descriptor());
		rootContext = new RootContext(root, "request");

		cache = new Cache(this);
		cache.purgeCache();

		timeoutCheck = new TimerTask() {
			@Override
			public void run() {
				checkTimeouts();
			}
		};
		// Scheduled with a fixed period; it stops only through timeoutCheck.cancel in onDestroy.
		Shared.timer().schedule(timeoutCheck, TIMEOUT_CHECK_INTERVAL, TIMEOUT_CHECK_INTERVAL);

		// The delegate is told only after every shared object above exists.
		if (HttpManager.delegate != null) {
			HttpManager.delegate.onHttpManagerServiceStart();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Cancelled first so the timer stops calling checkTimeouts on a service being torn down.
		timeoutCheck.cancel();
		if (HttpManager.delegate != null) {
			HttpManager.delegate.onHttpManagerServiceStop();
		}
		cache.close();
		connectionManager.shutdown();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	//
	// Lifecycle
	//

	/**
	 * The last client has gone. The service stops shutdownDelay ms later, once no request or
	 * cache operation is left, unless a client comes back first.
	 */
	synchronized void terminate() {
		terminating = true;
		// startUpCompleted removes this pending post if a client returns before it fires.
		mainThreadHandler.postDelayed(stopWhenIdle, shutdownDelay);
	}

	synchronized void startUpCompleted() {
		terminating = false;
		mainThreadHandler.removeCallbacks(stopWhenIdle);
	}

	private final Runnable stopWhenIdle = new Runnable() {
		public void run() {
			// The lock covers only the checks; stopSelf runs after it is released.
			synchronized (HttpManagerService.this) {
				if (!terminating) {
					return;
				}
				if (requests.size() > 0 || cacheRequests.size() > 0) {
					// With shutdownDelay 5000, work still pending at 5 s means another check at 10
					// s, and so on until both sets are empty.
					mainThreadHandler.postDelayed(this, shutdownDelay);
					return;
				}
			}
			Log.i(LOG_TAG, "Stopping service");
			stopSelf();
		}
	};

	//
	// Script
	//

	synchronized void setScript(String source) throws ParserException {
		useScript(new Script(source));
	}

	synchronized void setScript(InputStream stream, String charset) throws IOException, ParserException {
		useScript(new Script(stream, charset));
	}

	synchronized void setScript(InputStream stream) throws IOException, ParserException {
		useScript(new Script(stream));
	}

	private void useScript(Script newScript) {
		// The script is replaced before it runs, so a failed run still leaves the new script for
		// later configure calls.
		script = newScript;
		// run once without a request, so the strategies and providers it declares exist
		runScript();
	}

	/**
	 * Lets the script set up the request before an attempt.
	 */
	void configure(LoadRequest request) {
		// The name and the request go in as extraContexts, so this run sees the request where the
		// setScript run saw none.
		runScript("request", request);
	}

	/**
	 * Synchronized so only one script run happens at a time; a VMException is logged and
	 * swallowed, so a failing script never stops the load.
	 */
	private synchronized void runScript(Object... extraContexts) {
		if (script != null) {
			try {
				script.executeWithMainContext(rootContext, extraContexts);
			} catch (VMException e) {
				Log.e(LOG_TAG, "Configuration script failed", e);
			}
		}
	}

	//
	// Cache requests
	//

	synchronized void execute(CacheRequest request) {
		// Added before execute, so stopWhenIdle counts it for as long as it is open.
		cacheRequests.add(request);
		request.execute();
	}

	synchronized void cacheRequestCompleted(CacheRequest request) {
		cacheRequests.remove(request);
	}

	//
	// Loading
	//

	synchronized void loadUrl(String url, CacheMode cacheMode, ILoadGroup loadGroup, ILoadRequestListener listener, Object[] options) {
		// Defaults: the URL is the id, the converter follows the content type, and provider and
		// strategy are resolved after the options.
		String requestId = url;
		IDataConverter<?> converter = ContentTypeBasedConverter.instance;
		RetryStrategy strategy = null;
		long expiration = HttpManager.getDefaultCacheExpirationInterval();
		String lockId = null;
		long conditions = 0L;
		ServiceProvider provider = null;

		// Options alternate key and value; {REQUEST_ID, "feed", CACHE_EXPIRATION, 60000L} gives id
		// "feed" and a 60000 expiration. CACHE_EXPIRATION and CONDITIONS must be boxed Longs or
		// the casts throw.
		for (int i = 0; i < options.length; i += 2) {
			Object value = options[i + 1];
			switch ((LoadOptions) options[i]) {
			case REQUEST_ID:
				requestId = (String) value;
				break;
			case CONVERTER:
				converter = (IDataConverter<?>) value;
				break;
			case RETRY_STRATEGY:
				strategy = (RetryStrategy) value;
				break;
			case CACHE_EXPIRATION:
				expiration = (Long) value;
				break;
			case CACHE_LOCK_ID:
				lockId = (String) value;
				break;
			case CONDITIONS:
				conditions = (Long) value;
				break;
			case SERVICE_PROVIDER:
				provider = (ServiceProvider) value;
				break;
			}
		}
		if (provider == null) {
			// A SERVICE_PROVIDER option skips this lookup, and a RETRY_STRATEGY option skips the
			// provider's default below.
			provider = ServiceProvider.getServiceProviderByRequestId(requestId);
		}
		if (strategy == null) {
			strategy = provider.getDefaultRetryStrategy();
		}

		// join the load already under way for this id, if it still takes listeners
		LoadRequest request = requests.get(requestId);
		// When add refuses the listener, a fresh request replaces the old one in requests, while
		// the old one keeps running.
		if (request != null && request.add(listener, loadGroup, strategy, lockId)) {
			return;
		}

		request = new LoadRequest(url, requestId, cacheMode, expiration, conditions, provider, converter);
		request.add(listener, loadGroup, strategy, lockId);
		requests.put(requestId, request);
		schedule(request);
	}

	synchronized void executeWebService(WebService webService) {
		// Web service requests never join an existing load; an entry with the same id is replaced.
		LoadRequest request = new LoadRequest(webService);
		requests.put(request.requestId, request);
		schedule(request);
	}

	synchronized void cancelRequest(ILoadRequestListener listener, String requestIdOrUrl, boolean killIfLast) {
		// The lookup works with a URL too, because a request's id defaults to its URL.
		LoadRequest request = requests.get(requestIdOrUrl);
		if (request != null) {
			removeListener(request, listener, killIfLast);
		}
	}

	synchronized void cancelAllRequests(ILoadRequestListener listener, boolean killIfLast) {
		// Iterates a copy because removeListener can drop entries from requests through forget.
		for (LoadRequest request : new ArrayList<LoadRequest>(requests.values())) {
			if (request.hasListener(listener)) {
				removeListener(request, listener, killIfLast);
			}
		}
	}

	private void removeListener(LoadRequest request, ILoadRequestListener listener, boolean killIfLast) {
		// The request is cancelled and dropped only when remove reports true and killIfLast is
		// set; otherwise only the listener goes.
		if (request.remove(listener) && killIfLast) {
			request.cancel();
			forget(request);
		}
	}

	/**
	 * Starts the request now if its conditions are met; else it waits for conditionReached.
	 */
	private void schedule(LoadRequest request) {
		if (HttpManager.isRequestReady(request, true, mainThreadHandler)) {
			runningRequests.add(request);
			// Each started request gets its own thread, named after its id for thread dumps and
			// logs.
			new Thread(request, "LoadRequest " + request.requestId).start();
		} else {
			waitingRequests.add(request);
		}
	}

	private void forget(LoadRequest request) {
		waitingRequests.remove(request);
		// Checks identity so a replaced request cannot remove the newer request now stored under
		// the same id.
		if (requests.get(request.requestId) == request) {
			requests.remove(request.requestId);
		}
	}

	/**
	 * A request that still has listeners when it ends was blocked by a lost condition, and waits
	 * for its conditions again.
	 */
	synchronized void requestExecutionCompleted(LoadRequest request) {
		runningRequests.remove(request);
		// The request's own monitor is held while its listener records are read and the reschedule
		// is decided.
		synchronized (request) {
			if (request.delegateRecords.size() > 0 && request.shouldContinueLoading()) {
				schedule(request);
				return;
			}
		}
		forget(request);
	}

	synchronized void registerSuccessfulLoad() {
		lastSuccessfulLoad = System.currentTimeMillis();
	}

	synchronized HttpClient getHttpClientForInactivityTimeout(long milliseconds) {
		// The Long key is boxed, so equal timeouts find the same client; both connect and socket
		// timeouts take this value.
		HttpClient client = httpClients.get(milliseconds);
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, (int) milliseconds);
			HttpConnectionParams.setSoTimeout(params, (int) milliseconds);
			client = new DefaultHttpClient(connectionManager, params);
			httpClients.put(milliseconds, client);
		}
		return client;
	}

	/**
	 * Listeners whose strategy timed out get error 110; a request left with none is cancelled.
	 */
	private synchronized void checkTimeouts() {
		// A timed-out request is cancelled and forgotten but stays in runningRequests until its
		// thread reports completion.
		for (LoadRequest request : new ArrayList<LoadRequest>(runningRequests)) {
			if (request.hasTimedOut()) {
				request.cancel();
				forget(request);
			}
		}
	}

	//
	// Conditions
	//

	synchronized void conditionReached(long conditions) {
		for (LoadRequest request : new ArrayList<LoadRequest>(waitingRequests)) {
			// Conditions are bit masks; a request waiting on 0b0110 is rechecked when 0b0010 is
			// reached, since the AND is nonzero.
			if ((request.conditions & conditions) != 0 && HttpManager.isRequestReady(request, false, mainThreadHandler)) {
				// Removed first because schedule adds it back to waitingRequests if it is still
				// not ready.
				waitingRequests.remove(request);
				schedule(request);
			}
		}
	}

	synchronized void conditionLost(long conditions) {
		for (LoadRequest request : runningRequests) {
			if ((request.conditions & conditions) != 0) {
				// Blocked, not cancelled: when its run ends with listeners left,
				// requestExecutionCompleted puts it back to wait for its conditions.
				request.block();
			}
		}
	}

	synchronized void conditionWillNotBeReached(long conditions) {
		// Covers waiting and running requests alike, and walks a copy because forget removes
		// entries from requests.
		for (LoadRequest request : new ArrayList<LoadRequest>(requests.values())) {
			if ((request.conditions & conditions) != 0) {
				request.cancel(new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_CANNOT_REACH_CONDITION,
						"Condition will not be reached"));
				forget(request);
			}
		}
	}
}
