/*
 * Loads one URL on a worker thread for any number of listeners, keeping one DelegateRecord per
 * listener with its own load group, retry strategy and optional cache lock id. run() drives the
 * work in phases: an optional cache read (loadFromCache), then network attempts with retries
 * (loadFromNetwork and processResponse), then conversion and delivery of the network response, and
 * finally a cache write (saveToCache) before HttpManagerService is told the request is done.
 * Listeners that join through add() after a response is ready get it at once, otherwise they are
 * queued until delivery. Shared state is guarded by this object's monitor, and the retry counters
 * in actuals by their own monitor. block() and cancel() interrupt the worker thread, and each
 * interrupt handler checks blocked and the remaining records to decide whether stopping is
 * expected. LoadRequestType exposes selected fields, a mockup response and two Data factory
 * methods as properties of a scripting object type.
 */
package com.lanvenix.http;

import android.util.Log;

import com.lanvenix.http.util.CountingSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

import yeti.util.Convert;
import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.MethodDescriptor;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.ObjectValue;
import yeti.vm.data.PropertyDescriptor;

class LoadRequest extends ObjectValue implements IPrioritized, Data.ILoadingController, ILoadGroup, Runnable
{
	/**
	 * Used by processResponse when the web service supplies no success codes, so only HTTP 200
	 * counts as success in that case.
	 */
	static final int[] DEFAULT_SUCCESS_CODES = new int[] { HttpStatus.SC_OK };
	/**
	 * One shared descriptor, returned by getType for every instance.
	 */
	private static final IDataType type = new LoadRequestType();
	String url;
	String requestId;
	long conditions;
	CacheMode cacheMode;
	long cacheExpirationInterval;
	ServiceProvider serviceProvider;
	IDataConverter<?> converter;
	/**
	 * Null for requests built with the field-based constructor; then getUrl relies on url alone,
	 * the default success codes apply, no body is sent and response-based retry checks are
	 * skipped.
	 */
	WebService service = null;

	/**
	 * Set at the start of run() so that block() and cancel() can interrupt it; block() does
	 * nothing while it is null.
	 */
	private Thread thread = null;

	/**
	 * Timing and attempt counters read by the retry strategies; written under its own monitor in
	 * the constructors and in reset().
	 */
	RetryActuals actuals = new RetryActuals();

	/**
	 * Turns on the Log.i/Log.e tracing throughout; it can be set through the "debug" script
	 * property.
	 */
	boolean debug = false;
	/**
	 * Milliseconds slept before each network attempt to simulate a slow connection; 0 disables it.
	 */
	long delay = 0L;
	/**
	 * When non-null, it replaces the HTTP call in every network attempt.
	 */
	Data mockupResponse = null;
	/**
	 * Status reported with mockupResponse; 0 is read as 200.
	 */
	int mockupHttpStatus = 0;

	// loading/ retry parameters
	ArrayList<DelegateRecord> delegateRecords = new ArrayList<DelegateRecord>();
	/**
	 * True while run() must not do more work. The field-based constructor starts blocked, run()
	 * clears it, and block() sets it again; interrupt handlers use it to tell a block apart from
	 * an unexpected interrupt.
	 */
	private volatile boolean blocked;
	/**
	 * Set once pending locks have been pinned in the cache; after that, add() refuses a lock id
	 * that is not already held, because it could no longer be applied.
	 */
	private volatile boolean alreadyDidLocks = false;
	/**
	 * Once true, a newly added INetworkLoadListener is told straight away that the network load
	 * has started.
	 */
	private volatile boolean loadingFromNetwork = false;

	/**
	 * Can be true while cachedResponse is null when only the presence of the entry was checked for
	 * a prefetch.
	 */
	private boolean foundInCache = false;
	private LoadResponse cachedResponse = null;
	/**
	 * When true, add() delivers cachedResponse directly instead of queueing the record.
	 */
	private boolean cachedResponseConverted = false;
	private LoadResponse networkResponse = null;
	/**
	 * Together with a non-null networkResponse, this makes add() deliver to late listeners
	 * immediately.
	 */
	private boolean networkResponseConverted = false;
	/**
	 * Lock ids asked for by current records, pinned on the URL when the data reaches the cache;
	 * created lazily by addLock.
	 */
	private CountingSet<String> locks;
	private volatile boolean cancelled;

	/**
	 * Takes its settings from the web service. The converter falls back to
	 * ContentTypeBasedConverter, the provider falls back to the one looked up by request id, and
	 * the retry strategy falls back to the provider's default. The URL is not copied here; getUrl
	 * fetches it lazily.
	 */
	LoadRequest(WebService ws)
	{
		this.service = ws;
		this.requestId = ws.getRequestId();
		this.conditions = ws.requiredConditions;
		this.cacheMode = ws.getCacheMode();
		this.cacheExpirationInterval = ws.getCacheExpirationInterval();
		this.serviceProvider = ws.getServiceProvider();

		converter = ws.getDataConverter();
		if (converter == null)
		{
			converter = ContentTypeBasedConverter.instance;
		}

		if (serviceProvider == null)
		{
			serviceProvider = ServiceProvider.getServiceProvider(requestId);
		}

		RetryStrategy strat = ws.getRetryStrategy();
		if (strat == null)
		{
			strat = serviceProvider.getDefaultRetryStrategy();
		}

		// The web service itself becomes the first listener, with its own load group and lock id.
		add(ws, ws.loadGroup, strat, ws.getLockId());

		synchronized (actuals)
		{
			this.actuals.submitted = System.currentTimeMillis();
		}
	}

	/**
	 * No listener is registered and the request starts blocked; run() clears the flag when it
	 * begins.
	 */
	LoadRequest(
		String url,
		String requestId,
		CacheMode cacheMode,
		long cacheExpirationInterval,
		long conditions,
		ServiceProvider serviceProvider,
		IDataConverter<?> converter)
	{
		this.url = url;
		this.requestId = requestId;
		this.conditions = conditions;
		this.cacheMode = cacheMode;
		this.cacheExpirationInterval = cacheExpirationInterval;
		this.serviceProvider = serviceProvider;
		this.blocked = true;
		this.converter = converter;

		synchronized (actuals)
		{
			this.actuals.submitted = System.currentTimeMillis();
		}
	}

	/**
	 * Creates the set on first use so requests without locks never allocate it.
	 */
	private void addLock(String lockId)
	{
		if (locks == null)
		{
			locks = new CountingSet<String>();
		}
		locks.add(lockId);
	}

	private void removeLock(String lockId)
	{
		if (locks != null)
		{
			locks.remove(lockId);
		}
	}

	/**
	 * Only acts while a worker thread is running and listeners remain; otherwise it returns false
	 * and changes nothing. It sets blocked before interrupting so the interrupt handlers treat the
	 * wake-up as expected, then zeroes the retry counters.
	 */
	synchronized boolean block()
	{
		if (thread == null || delegateRecords.size() == 0)
		{
			return false;
		}
		else
		{
			blocked = true;
			thread.interrupt();

			reset();
			return true;
		}
	}

	/**
	 * Resolves the URL from the service on first use and keeps it. If the service returns null,
	 * the next call asks again. A URL set through the script property takes precedence because the
	 * service is only consulted while url is null.
	 */
	final String getUrl()
	{
		if (url == null && service != null)
		{
			url = service.getUrl();
		}
		return url;
	}


	/**
	 * Adds or updates a listener, and returns false if the request is cancelled or if a lock id
	 * comes after pinning and is not already held. The checks run in order: a usable cached
	 * response is delivered or queued; a presence-only prefetch hit is accepted without a record;
	 * a converted network response is delivered at once; otherwise the record is updated or
	 * appended. A cached response under a mode that does not read the cache (for example
	 * SOFT_CACHING while connected) falls through to the later checks.
	 */
	synchronized boolean add(ILoadRequestListener delegate, ILoadGroup loadGroup, RetryStrategy retryStrategy, String lockId)
	{
		if (this.cancelled)
		{
			return false;
		}

		if (this.cachedResponse != null)
		{
			if (this.cacheMode == CacheMode.CACHE_ONLY ||
				this.cacheMode == CacheMode.CACHE_FIRST ||
				this.cacheMode == CacheMode.HARD_CACHING ||
				(this.cacheMode == CacheMode.SOFT_CACHING && !HttpManager.isConnected()))
			{
				if (lockId != null)
				{
					// Error responses are never pinned, so a lock id that comes with one is
					// neither checked nor recorded.
					if (!cachedResponse.isError())
					{
						// loadFromCache clears locks after pinning, so a new lock id is refused on
						// that path; after saveToCache, only ids still in locks pass.
						if (alreadyDidLocks && (locks == null || !locks.contains(lockId)))
						{
							return false;
						}
						addLock(lockId);
					}
				}

				DelegateRecord record = new DelegateRecord(delegate, loadGroup, retryStrategy, lockId);
				// Before conversion finishes, the record is queued and reaches the listener
				// through loadFromCache's deliverToAll.
				if (cachedResponseConverted)
				{
					cachedResponse.deliver(record);
				}
				else
				{
					delegateRecords.add(record);
				}

				return true;
			}
		}
		else if (this.foundInCache && (delegate == null || loadGroup != null && loadGroup.isPrefetch()))
		{
			if (lockId != null)
			{
				if (alreadyDidLocks)
				{
					return false;
				}
				addLock(lockId);
			}
			return true;
		}

		if (this.networkResponse != null && this.networkResponseConverted)
		{
			if (lockId != null)
			{
				if (!networkResponse.isError())
				{
					if (alreadyDidLocks && (locks == null || !locks.contains(lockId)))
					{
						return false;
					}
					addLock(lockId);
				}
			}

			DelegateRecord record = new DelegateRecord(delegate, loadGroup, retryStrategy, lockId);
			this.networkResponse.deliver(record);

			return true;
		}

		// look for the delegate
		DelegateRecord record = null;
		// Listeners are matched by identity, so one listener object has at most one record. Null
		// delegates are never matched and each gets its own record.
		if (delegate != null)
		{
			for (int i = 0; i < delegateRecords.size(); i++)
			{
				DelegateRecord dr = delegateRecords.get(i);
				if (dr.delegate == delegate)
				{
					record = dr;
					break;
				}
			}
		}

		if (record != null)
		{
			if (debug)
			{
				Log.i("HttpManager",
						"Updating delegate record for request " + requestId + " and delegate " + delegate);
			}
			record.loadGroup = loadGroup;
			record.retryStrategy = retryStrategy;
			// The old lock is removed before the new one is added, so locks follows the records'
			// current lock ids.
			if (record.lockId != null)
			{
				removeLock(record.lockId);
			}
			record.lockId = lockId;

			if (lockId != null)
			{
				addLock(lockId);
			}
		}
		else
		{
			record = new DelegateRecord(delegate, loadGroup, retryStrategy, lockId);
			delegateRecords.add(record);

			if (lockId != null)
			{
				addLock(lockId);
			}

			// This listener joined after the network phase began and would otherwise miss the
			// start notice sent in run().
			if (delegate instanceof INetworkLoadListener && loadingFromNetwork)
			{
				record.notifyNetworkLoadStarted(requestId);
			}
		}
		return true;
	}

	synchronized boolean hasListener(ILoadRequestListener listener)
	{
		// Matches by identity, the same rule add() uses.
		for (int i = delegateRecords.size()-1; i >= 0; i--)
		{
			DelegateRecord dr = delegateRecords.get(i);
			if (dr.delegate == listener)
				return true;
		}
		return false;
	}

	/**
	 * Marks the matching record cancelled under the record's own monitor, drops its lock, and
	 * removes it. Returns true when no listeners remain, including when the listener was not
	 * found.
	 */
	synchronized boolean remove(ILoadRequestListener delegate)
	{
		for (int i = delegateRecords.size()-1; i >= 0; i--)
		{
			DelegateRecord dr = delegateRecords.get(i);
			synchronized (dr)
			{
				if (dr.delegate == delegate)
				{
					dr.cancelled = true;
					if (dr.lockId != null)
						removeLock(dr.lockId);
					delegateRecords.remove(i);
					return delegateRecords.size() == 0;
				}
			}
		}
		return delegateRecords.size() == 0;
	}

	/**
	 * if all listeners are for pre-fetching, OR if no delegates, return true
	 */
	@Override
	public synchronized boolean isPrefetch()
	{
		// Records with a null delegate are ignored. A record with a delegate but no load group
		// counts as non-prefetch, so a single such record makes the result false.
		for (int i = 0; i < delegateRecords.size(); i++)
		{
			DelegateRecord dr = delegateRecords.get(i);
			if (dr.delegate != null && (dr.loadGroup == null || !dr.loadGroup.isPrefetch()))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public synchronized int getPriority()
	{
		int result = 0;
		for (int i = delegateRecords.size()-1; i >= 0; i--)
		{
			DelegateRecord record = delegateRecords.get(i);
			if (record.loadGroup != null)
			{
				int p = record.loadGroup.getPriority();
				if (p > result)
				{
					result = p;
				}
			}
		}
		return result;
	}

	void cancel()
	{
		cancel(null);
	}

	/**
	 * Only the first call has an effect. With an error, every record receives it. Without one, all
	 * listeners must already have been removed, or a RuntimeException is thrown. The worker is
	 * then interrupted so that throttle waits, sleeps and I/O end.
	 */
	void cancel(Error error)
	{
		synchronized (this)
		{
			if (!cancelled)
			{
				cancelled = true;
				if (error != null)
				{
					LoadResponse response = new LoadResponse(this, error);
					response.deliverToAll(true);
				}
				else
				{
					if (delegateRecords.size() > 0)
					{
						throw new RuntimeException("Cancel without an error should happen after all the delegates are removed");
					}
				}

				if (thread != null)
				{
					thread.interrupt();
				}
			}
		}
	}

	/**
	 * Each record whose strategy reports a timeout against actuals gets a timeout error and is
	 * removed. Returns true only if listeners existed and all of them timed out; an empty list
	 * returns false.
	 */
	synchronized boolean hasTimedOut()
	{
		if (delegateRecords.size() == 0)
			return false;

		for (int i = delegateRecords.size()-1; i >= 0; i--)
		{
			DelegateRecord record = delegateRecords.get(i);
			if (record.retryStrategy.hasTimedOut(actuals))
			{
				Error error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_TIMEOUT,
						"Request timed out");
				LoadResponse response = new LoadResponse(this, error);
				response.deliver(record);
				delegateRecords.remove(i);
			}
		}

		return delegateRecords.size() == 0;
	}

	/**
	 * Clears the attempt timestamps and count so that retry limits are measured from scratch.
	 */
	void reset()
	{
		synchronized (actuals)
		{
			actuals.executionStarted = 0L;
			actuals.lastAttemptEnded = 0L;
			actuals.attemptCount = 0;
		}
	}

	/**
	 * Passed as the loading controller to Data.load; it reports false once cancel() has run.
	 */
	@Override
	public synchronized boolean shouldContinueLoading()
	{
		return !cancelled;
	}

	@Override
	public String toString()
	{
		return super.toString() + "(" + requestId + ")";
	}

	/**
	 * Reads the entry for the URL under the cache throttle. A prefetch only checks presence;
	 * otherwise the data is loaded, and in CACHE_ONLY a miss becomes an error. Pending locks are
	 * then pinned, and the hit is converted under the converter throttle and delivered. A miss in
	 * other modes leaves cachedResponse null so run() goes on to the network.
	 */
	private void loadFromCache()
	{
		if (cancelled)
		{
			return;		// don't do any work
		}

		// For example, a response already cached with no pending locks returns here; an empty
		// record list with pending locks continues so that the locks can be pinned.
		if (cachedResponse != null || delegateRecords.size() == 0)
		{
			if (!(locks != null && locks.size() > 0))
			{
				return;
			}
		}

		if (HttpManagerService.instance.cache == null)
		{
			return;
		}

		CacheHandle handle = null;
		boolean didLock = false;
		try
		{
			// Waiting for the throttle can be interrupted by block() or cancel(); didLock makes
			// sure release() runs only after a successful acquire.
			int priority = HttpManagerService.instance.cacheThrottle.aquire(this, 1, 0);
			didLock = true;
			if (debug)
			{
				Log.i("HttpManager", "[" + priority + "] Loading cache for request " + requestId);
			}

			if (cachedResponse == null)
			{
				handle = HttpManagerService.instance.cache.getHandleForUrl(url);

				synchronized (this)
				{
					if (cancelled)
					{
						if (delegateRecords.size()> 0)
						{
							throw new RuntimeException("Cancelled but still have delegates");
						}
						return;
					}

					// Counts as a prefetch only when records exist and every one is a prefetch; an
					// empty list counts as a full load.
					boolean isPrefetch = delegateRecords.size() > 0;
					for (int i = delegateRecords.size()-1; i >= 0; i--)
					{
						DelegateRecord record = delegateRecords.get(i);
						if (!record.isPrefetch())
						{
							isPrefetch = false;
							break;
						}
					}

					if (handle != null)
					{
						// A prefetch only needs to know the entry exists, so the data is not read.
						if (isPrefetch)
						{
							// we only need to know that we have the data present
							foundInCache = handle.isPresent();
						}
						else
						{
							// actually load the data
							Data data = handle.loadData();
							if (data != null)
							{
								foundInCache = true;
								cachedResponse = new LoadResponse(this, data);
							}
							else
							{
								if (cacheMode == CacheMode.CACHE_ONLY)
								{
									cachedResponse = new LoadResponse(this, new Error(HttpManager.ERROR_DOMAIN,
											HttpManager.ERROR_CODE_OBJECT_NOT_IN_CACHE,
											"Object not in cache: " + getUrl()));
								}
							}
						}
					}

					if (cachedResponse != null && cachedResponse.isError())
					{
						// The flag passed is false only in CACHE_FIRST mode with a connection, the
						// case where run() still goes on to the network.
						cachedResponse.deliverToAll(cacheMode != CacheMode.CACHE_FIRST || !HttpManager.isConnected());
						return;
					}
					else if (isPrefetch && foundInCache)
					{
						// A prefetch hit satisfies everyone, and clearing the records makes run()
						// skip the network phase, which requires listeners.
						delegateRecords.clear();
						return;
					}
					else if (cachedResponse != null && locks != null && locks.size() > 0)
					{
						for (String lockId : locks)
						{
							HttpManagerService.instance.cache.pinUrl(getUrl(), lockId);
						}
						locks.clear();
						alreadyDidLocks = true;
					}
				}
			}
		}
		catch (InterruptedException ie)
		{
			// An interrupt is expected only after block() or once no listeners remain; anything
			// else is treated as a broken invariant.
			if (!blocked && delegateRecords.size() != 0)
			{
				throw new RuntimeException("We got interrupted and there is more than one delegate still!");
			}
		}
		finally
		{
			if (didLock)
			{
				HttpManagerService.instance.cacheThrottle.release();
			}
		}

		if (cachedResponse != null)
		{
			didLock = false;
			try
			{
				int priority = HttpManagerService.instance.converterThrottle.aquire(this, 1);
				didLock = true;

				if (debug)
					Log.i("HttpManager", "[" + priority + "] Converting data for request " + requestId);
				cachedResponse.convert(converter);
			}
			catch (InterruptedException ie)
			{
				if (!blocked && delegateRecords.size() != 0)
				{
					throw new RuntimeException("We got interrupted and there is more than one delegate still!");
				}
				// Dropping the response means nothing is delivered, and add() will not offer it to
				// later listeners.
				cachedResponse = null;
			}
			finally
			{
				if (didLock)
				{
					HttpManagerService.instance.converterThrottle.release();
				}
			}

			synchronized (this)
			{
				// Set even when conversion was interrupted; with cachedResponse null, add() never
				// reaches the branch that reads this flag.
				cachedResponseConverted = true;

				if (cachedResponse != null)
				{
					cachedResponse.deliverToAll(cacheMode != CacheMode.CACHE_FIRST || !HttpManager.isConnected());
				}
			}
		}
	}

	/**
	 * @return retry delay or -1 if we succeeded and shouldn't retry
	 */
	private long processResponse(int httpStatus, Data data)
	{
		// Decides the outcome of one HTTP reply. A status in the service's success codes, or in
		// the defaults, stores networkResponse and returns -1. Otherwise each record's strategy
		// decides whether to retry, first from the status and then, if a service exists, from the
		// converted content. Records that stop get an invalid-response error and are removed, and
		// the return value is the largest attemptInterval among those still retrying. For example,
		// retrying records with intervals 1000 and 3000 give 3000; if none retry, the result is 0.
		int code;
		int i;
		int[] statusCodes = null;
		if (service != null)
		{
			statusCodes = service.getSuccessCodes();
		}
		if (statusCodes == null)
		{
			statusCodes = DEFAULT_SUCCESS_CODES;
		}
		boolean success = false;
		for (code = 0; code < statusCodes.length; code++)
		{
			if (statusCodes[code] == httpStatus)
			{
				success = true;
				break;
			}
		}
		boolean willRetry = false;
		long retryDelay = 0L;

		synchronized (this)
		{
			if (!success)
			{
				for (i = delegateRecords.size()-1; i >= 0; i--)
				{
					DelegateRecord record = delegateRecords.get(i);
					RetryStrategy strat = record.retryStrategy;

					willRetry = strat.shouldRetryUrlAfterHttpStatus(httpStatus);
					if (!willRetry && service != null)
					{
						Object content;
						try
						{
							// The content is converted only so the service can inspect it; a
							// conversion failure is passed to the service as an Error in place of
							// the content.
							content = converter.convert(data);
						}
						catch (Exception e1)
						{
							content = new Error(HttpManager.ERROR_DOMAIN,
									HttpManager.ERROR_CODE_EXCEPTION_WHILE_CONVERTING, "Conversion error", e1);
						}

						willRetry = service.shouldRetryWithResponse(httpStatus,
								data, content, data.getHeaders(), data.getCookies());
					}

					// Built for each record; when a body exists, it carries the body and status so
					// the listener can inspect the failed reply.
					Error error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_INVALID_HTTP_RESPONSE,
							"Invalid response code: " + httpStatus);
					if (data != null)
					{
						error.addValue("body", data);
						error.addValue("status", new Integer(httpStatus));
					}

					if (willRetry)
					{
						if (!strat.shouldKeepRetrying(actuals))
						{
							LoadResponse response = new LoadResponse(this, error);
							response.deliver(record);
							delegateRecords.remove(i);
						}
						else
						{
							if (strat.attemptInterval > retryDelay)
							{
								retryDelay = strat.attemptInterval;
							}
						}
					}
					else
					{
						LoadResponse response = new LoadResponse(this, error);
						response.deliver(record);
						delegateRecords.remove(i);
					}
				}

				return retryDelay;
			}
			else
			{
				networkResponse = new LoadResponse(this, httpStatus, data);
				return -1;
			}
		}
	}

	/**
	 * Runs network attempts until success, a final failure, or no listeners remain. Each attempt
	 * takes a network throttle slot, optionally sleeps delay, then uses the mockup or issues GET
	 * (or POST when the service has a body), following 302 redirects. The reply goes through
	 * processResponse. Exceptions become errors that go through the per-record retry check, except
	 * a body error, which is final. Between attempts the thread sleeps for the largest retry
	 * interval.
	 */
	private void loadFromNetwork()
	{
		boolean firstAttempt = true;
		applyParameters:
		while (true)
		{
			synchronized (this)
			{
				if (cancelled)
				{
					if (delegateRecords.size()> 0)
						throw new RuntimeException("Cancelled but still have delegates");
					return;
				}
			}

			Data data = null;
			int httpStatus = -1;
			if (firstAttempt)
			{
				firstAttempt = false;
			}
			else
			{
				// The configuration is applied again before every retry; the first attempt relies
				// on the one applied at the start of run().
				HttpManagerService.instance.configure(this);
			}
			long retryDelay = 0L;

			Error error = null;
			boolean didLock = false;			// whether or not we secured a spot
			// in the network throttle class
			boolean didRetryFail = false;		// whether or not the attempt failed
			// and thus has to go through the retry scenario
			int priority = 0;       // scheduling priority

			String logPriorityStr = "[0] ";

			try
			{
				priority = HttpManagerService.instance.networkThrottle.aquire(this, 1);
				logPriorityStr = "[" + priority + "] ";
				didLock = true;

				if (debug)
				{
					Log.i("HttpManager", logPriorityStr + "Starting network load for request: " + requestId);
				}
				this.actuals.executionWillStart();

				// delay the processing to simulate a slow connection
				if (this.delay > 0L)
				{
					try
					{
						if (debug)
						{
							Log.i("HttpManager", logPriorityStr + "Simulating delay for request " + requestId);
						}
						// An interrupt during the simulated delay is swallowed and the attempt
						// continues.
						Thread.sleep(this.delay);
					}
					catch (InterruptedException ie)
					{
						// do nothing
					}
				}

				if (mockupResponse != null)
				{
					// use the mockup response
					data = mockupResponse;
					httpStatus = mockupHttpStatus;
					if (httpStatus == 0)
					{
						httpStatus = HttpStatus.SC_OK;
					}
				}
				else
				{
					// The HTTP client is chosen by the provider's inactivity timeout.
					long inactivityTimeout = serviceProvider.getInactivityTimeout();
					HttpClient httpClient = HttpManagerService.instance.getHttpClientForInactivityTimeout(inactivityTimeout);

					final HttpEntity entity;
					if (service != null)
					{
						entity = service.getBody();
					}
					else
					{
						entity = null;
					}

					String location = getUrl();
					boolean done = false;

					// One pass per redirect hop. A 302 with a non-empty last Location header
					// reissues the same method and body to that location; any other status ends
					// the loop.
					while (!done)
					{
						HttpUriRequest httpMethod;
						if (entity == null)
						{
							httpMethod = new HttpGet(location);
						}
						else
						{
							HttpPost post = new HttpPost(location);
							post.setEntity(entity);
							httpMethod = post;
						}
						if (debug)
						{
							Log.i("HttpManager", logPriorityStr + "Requesting url: " + location +
									" for request " + requestId);
						}
						HttpResponse httpResponse = httpClient.execute(httpMethod,
								HttpManagerService.instance.httpContext);

						StatusLine status = httpResponse.getStatusLine();
						httpStatus = status.getStatusCode();
						if (debug)
						{
							Log.i("HttpManager", logPriorityStr + "Received HTTP status: " + httpStatus +
									" - " + requestId);
						}

						// Data.load receives this request as its loading controller; a null result
						// is treated as an aborted load.
						data = Data.load(url, httpResponse, HttpManagerService.instance.cookieStore, this);
						done = true;

						if (httpStatus == HttpStatus.SC_MOVED_TEMPORARILY)
						{
							Header[] headers = httpResponse.getHeaders("Location");
							if (headers != null && headers.length > 0)
							{
								String newLocation = headers[headers.length - 1].getValue();
								if (newLocation != null && newLocation.length() > 0)
								{
									location = newLocation;
									done = false;
									if (debug)
									{
										Log.i("HttpManager", logPriorityStr + "New URL: " + location + " for request " + requestId);
									}
								}
							}
						}
					}
				}
				if (data != null)
				{
					HttpManagerService.instance.registerSuccessfulLoad();
				}
				else
				{
					if (debug)
					{
						Log.i("HttpManager", logPriorityStr + "Aborted network load for request  " + requestId);
					}
				}

				if (data == null)
				{
					// A null load is acceptable only after block() or when no listeners remain.
					if (!blocked && delegateRecords.size() != 0)
					{
						throw new RuntimeException("Cancelled but still have delegates");
					}
					return;
				}
				else
				{
					retryDelay = processResponse(httpStatus, data);
					// -1 means success, and the labeled break leaves the retry loop. A
					// non-negative value with listeners left falls through to the sleep and
					// another attempt.
					if (retryDelay < 0L)
					{
						break applyParameters;
					}
					else if (delegateRecords.size() == 0)
					{
						return;
					}
				}
			}
			catch (ConnectTimeoutException cte)
			{
				if (debug)
				{
					Log.e("HttpManager", logPriorityStr + "ConnectTimeoutException - " + requestId, cte);
				}
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_TIMEOUT, "Connection timeout", cte);
				didRetryFail = true;
			}
			catch (SocketTimeoutException ste)
			{
				if (debug)
				{
					Log.e("HttpManager", logPriorityStr + "SocketTimeoutException - " + requestId, ste);
				}
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_TIMEOUT, "Socket timeout", ste);
				didRetryFail = true;
			}
			catch (ClientProtocolException cpe)
			{
				if (debug)
				{
					Log.e("HttpManager", logPriorityStr + "ClientProtocolException - " + requestId, cpe);
				}
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_PROTOCOL_EXCEPTION,
						"Protocol exception", cpe);
				didRetryFail = true;
			}
			catch (IOException ex)
			{
				if (debug)
				{
					Log.e("HttpManager", logPriorityStr + "IOException - " + requestId, ex);
				}
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_IO_EXCEPTION, "I/O exception", ex);
				didRetryFail = true;
			}
			catch (BodyException be)
			{
				if (debug)
				{
					Log.e("HttpManager", logPriorityStr + "BodyException - " + requestId, be);
				}
				// A body that cannot be built would fail the same way on every attempt, so the
				// error goes to all listeners and the method returns without retrying.
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_BODY_ERROR,
						"Cannot create POST request's body", be.getCause());
				synchronized (this)
				{
					networkResponse = new LoadResponse(this, error);
					networkResponse.deliverToAll(true);
				}
				return;
			}
			catch (InterruptedException ie)
			{
				if (debug)
				{
					Log.i("HttpManager", logPriorityStr + "InterruptedException - " + requestId);
				}
				// An interrupt after block() ends the load silently. With no listeners left, it is
				// counted as a failed attempt, which the retry step below then finishes.
				if (blocked)
				{
					return;
				}
				if (delegateRecords.size() != 0)
				{
					// this should never happen!
					throw new RuntimeException("interrupted - should have no delegates by now");
				}
				didRetryFail = true;
			}
			catch (Throwable t)
			{
				if (debug)
				{
					Log.e("HttpManager", logPriorityStr + "Throwable - " + requestId, t);
				}
				error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_UNKNOWN_EXCEPTION, "Exception occurred", t);
				didRetryFail = true;
			}
			finally
			{
				// Releases the slot only if it was acquired, and tolerates a missing service or
				// throttle.
				if (didLock && HttpManagerService.instance != null && HttpManagerService.instance.networkThrottle != null)
				{
					HttpManagerService.instance.networkThrottle.release();
				}
			}

			// After a failed attempt, each record whose strategy says to stop gets the error and
			// is removed, and the rest push retryDelay up to their interval. For example,
			// intervals of 500 and 2000 that both keep retrying give a 2000 ms sleep.
			synchronized (this)
			{
				if (cancelled)
					return;

				if (didRetryFail)
				{
					if (error == null)
					{
						// Reached only by the interrupt path, which builds no error of its own.
						error = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_TIMEOUT, "Retry timeout");
					}

					for (int i = delegateRecords.size() - 1; i >= 0; i--)
					{
						DelegateRecord record = delegateRecords.get(i);
						RetryStrategy strat = record.retryStrategy;

						if (!strat.shouldKeepRetrying(actuals))
						{
							LoadResponse response = new LoadResponse(this, error);
							response.deliver(record);
							delegateRecords.remove(i);
						}
						else
						{
							if (strat.attemptInterval > retryDelay)
							{
								retryDelay = strat.attemptInterval;
							}
						}
					}

					if (delegateRecords.size() == 0)
						return;
				}
			}
			if (debug)
			{
				Log.i("HttpManager", "Next retry in " + retryDelay + " ms for request " + requestId);
			}
			if (retryDelay > 0L)
			{
				try
				{
					Thread.sleep(retryDelay);
				}
				catch (InterruptedException ie)
				{
					// An interrupted sleep is expected only after block() or with no listeners;
					// the loop then rechecks cancelled at the top.
					if (!blocked && delegateRecords.size() != 0)
					{
						throw new RuntimeException("We shouldn't have any delegates");
					}
				}
			}
		}
	}

	/**
	 * Writes the network data for the URL with the configured expiration under the cache throttle,
	 * then pins every pending lock. alreadyDidLocks is set even when there were no locks, so later
	 * lock ids are refused unless already held. run() calls this only for an error-free network
	 * response in a caching mode.
	 */
	private void saveToCache()
	{
		if (HttpManagerService.instance.cache == null)
		{
			return;
		}

		boolean didLock = false;
		try
		{
			int priority = HttpManagerService.instance.cacheThrottle.aquire(this, 1, 2);
			didLock = true;

			if (debug)
			{
				Log.i("HttpManager", "[" + priority + "] Saving request to cache: " + requestId);
			}

			HttpManagerService.instance.cache.cacheDataForUrl(networkResponse.data, getUrl(), cacheExpirationInterval);

			synchronized (this)
			{
				if (locks != null && locks.size() > 0)
				{
					for (String lockId : locks)
					{
						HttpManagerService.instance.cache.pinUrl(getUrl(), lockId);
					}
				}
				alreadyDidLocks = true;
			}
		}
		catch (InterruptedException ie)
		{
			if (blocked)
			{
				// The block() window closes before this point, so being blocked here breaks that
				// ordering rule.
				throw new RuntimeException("Interrupted too late!  we should not be blocked at this stage");
			}
			if (!(delegateRecords.size() == 0))
			{
				throw new RuntimeException("We got interrupted and there is more than one delegate still!");
			}
		}
		finally
		{
			if (didLock)
			{
				HttpManagerService.instance.cacheThrottle.release();
			}
		}
	}

	/**
	 * Runs the whole request on the calling thread at minimum priority. The cache phase runs for
	 * CACHE_ONLY, CACHE_FIRST and HARD_CACHING, and for SOFT_CACHING when offline. The network
	 * phase runs for the other modes when connected; offline, or in CACHE_ONLY with listeners
	 * left, the listeners get an immediate error. Each phase rechecks blocked, cancelled and the
	 * record list under the monitor, because an earlier phase or another thread may have changed
	 * them.
	 */
	@Override
	public void run()
	{
		synchronized (this)
		{
			blocked = false;
			thread = Thread.currentThread();
		}

		thread.setPriority(Thread.MIN_PRIORITY);

		HttpManagerService.instance.configure(this);
		if (debug)
		{
			Log.i("HttpManager", "Execution started for request " + requestId);
		}

		boolean shouldLoadFromCache = false;
		synchronized (this)
		{
			// For example, SOFT_CACHING while connected skips the cache and goes straight to the
			// network; offline, it reads the cache, and any listeners still left then fail with a
			// no-network error.
			if (!blocked && !cancelled && delegateRecords.size() != 0)
			{
				if (cacheMode == CacheMode.CACHE_ONLY ||
					cacheMode == CacheMode.CACHE_FIRST ||
					cacheMode == CacheMode.HARD_CACHING ||
					(cacheMode == CacheMode.SOFT_CACHING && !HttpManager.isConnected()))
				{
					shouldLoadFromCache = true;
				}
			}
		}

		if (shouldLoadFromCache)
		{
			loadFromCache();
		}

		boolean didUpdateResponse = false;
		boolean shouldLoadFromNetwork = false;
		// Connectivity is sampled once, outside the monitor, and this one value decides the
		// network phase.
		boolean connected = HttpManager.isConnected();
		synchronized (this)
		{
			if (!blocked && !cancelled && delegateRecords.size() != 0)
			{
				if (cacheMode == CacheMode.CACHE_FIRST ||
					cacheMode == CacheMode.HARD_CACHING ||
					cacheMode == CacheMode.SOFT_CACHING ||
					cacheMode == CacheMode.NO_CACHING)
				{
					if (connected)
					{
						shouldLoadFromNetwork = true;

						// Listeners are told about the network start only once; later joiners are
						// told in add().
						if (!loadingFromNetwork)
						{
							loadingFromNetwork = true;
							for (DelegateRecord r : delegateRecords)
							{
								r.notifyNetworkLoadStarted(requestId);
							}
						}
					}
					else
					{
						if (debug)
						{
							Log.v("HttpManager", "No network: failing request " + requestId);
						}
						Error e = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_NO_NETWORK,
								"No network");
						networkResponse = new LoadResponse(this, e);
						networkResponse.deliverToAll(true);

						didUpdateResponse = true;
					}
				}
				else
				{
					if (debug)
					{
						Log.v("HttpManager", "Cache only mode: failing request " + requestId);
					}
					Error e = new Error(HttpManager.ERROR_DOMAIN,
								HttpManager.ERROR_CODE_OBJECT_NOT_IN_CACHE,
								"Object not in cache for " + requestId);
					networkResponse = new LoadResponse(this, e);
					networkResponse.deliverToAll(true);

					didUpdateResponse = true;
				}
			}
		}

		if (shouldLoadFromNetwork)
		{
			loadFromNetwork();
		}

		// Only an error-free network response is converted. Error responses were already delivered
		// where they were created.
		if (networkResponse != null && !networkResponse.isError())
		{
			boolean didLock = false;
			try
			{
				int priority = HttpManagerService.instance.converterThrottle.aquire(this, 1);
				didLock = true;

				if (debug)
					Log.i("HttpManager", "[" + priority + "] Converting data for request " + requestId);
				networkResponse.convert(converter);
			}
			catch (InterruptedException ie)
			{
				if (!blocked && delegateRecords.size() != 0)
				{
					throw new RuntimeException("We got interrupted and there is more than one delegate still!");
				}
				// Dropping an interrupted conversion means nothing is delivered and nothing is
				// written to the cache.
				networkResponse = null;
			}
			finally
			{
				if (didLock)
				{
					HttpManagerService.instance.converterThrottle.release();
				}
			}

			synchronized (this)
			{
				networkResponseConverted = true;
				if (networkResponse != null)
				{
					networkResponse.deliverToAll(true);
				}
			}
		}

		boolean shouldWriteToCache = false;
		synchronized (this)
		{
			// After delivery, no listeners should remain unless the request was blocked.
			if (!blocked && delegateRecords.size() != 0)
			{
				throw new RuntimeException(
						"We're done with the request - why do we still have delegates?");
			}

			// didUpdateResponse excludes the no-network and not-in-cache responses made above, and
			// NO_CACHING and CACHE_ONLY never write to the cache.
			if (!didUpdateResponse && networkResponse != null && networkResponse.error == null)
			{
				if (cacheMode == CacheMode.CACHE_FIRST ||
					cacheMode == CacheMode.HARD_CACHING ||
					cacheMode == CacheMode.SOFT_CACHING)
				{
					shouldWriteToCache = true;
				}
			}
		}

		if (shouldWriteToCache)
		{
			saveToCache();
		}

		// Completion is reported even when the request was blocked or cancelled part way through.
		HttpManagerService.instance.requestExecutionCompleted(this);
		thread = null;
		if (debug)
			Log.i("HttpManager", "Execution completed for request " + requestId);
	}

	@Override
	public IDataType getType()
	{
		return type;
	}

	/**
	 * Descriptors created with true also override setValue, so scripts can change those fields;
	 * the others are read-only.
	 */
	static class LoadRequestType extends ObjectDataType
	{
		private LoadRequestType()
		{
			addDescriptor(
					"url",
					new PropertyDescriptor(DataType.TYPE_STRING, true)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.getUrl());
						}

						@Override
						public void setValue(Object instance, IValue value)
						{
							LoadRequest req = (LoadRequest) instance;
							// Setting url makes getUrl ignore the web service's URL from then on.
							req.url = Convert.stringValue(value);
						}
					});

			addDescriptor(
					"requestId",
					new PropertyDescriptor(DataType.TYPE_STRING, false)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.requestId);
						}
					});

			addDescriptor(
					"conditions",
					new PropertyDescriptor(DataType.TYPE_LONG, false)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.conditions);
						}
					});

			addDescriptor(
					"provider",
					new PropertyDescriptor(null, false)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							// The provider and actuals are returned as script values directly
							// rather than converted.
							return req.serviceProvider;
						}
					});

			addDescriptor(
					"actuals",
					new PropertyDescriptor(null, false)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return req.actuals;
						}
					});

			addDescriptor(
					"debug",
					new PropertyDescriptor(DataType.TYPE_BOOLEAN, true)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.debug);
						}

						@Override
						public void setValue(Object instance, IValue value)
						{
							LoadRequest req = (LoadRequest) instance;
							req.debug = Convert.booleanValue(value);
						}
					});

			addDescriptor(
					"delay",
					new PropertyDescriptor(DataType.TYPE_LONG, true)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.delay);
						}

						@Override
						public void setValue(Object instance, IValue value)
						{
							LoadRequest req = (LoadRequest) instance;
							req.delay = Convert.longValue(value);
						}
					});

			addDescriptor(
					"cacheMode",
					new PropertyDescriptor(DataType.TYPE_STRING, true)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.cacheMode.toString());
						}

						@Override
						public void setValue(Object instance, IValue value)
						{
							LoadRequest req = (LoadRequest) instance;
							// Names are matched case-insensitively; an unknown name only logs a
							// warning and leaves the mode unchanged.
							String s = Convert.stringValue(value);
							if ("CACHE_FIRST".equalsIgnoreCase(s))
							{
								req.cacheMode = CacheMode.CACHE_FIRST;
							}
							else if ("CACHE_ONLY".equalsIgnoreCase(s))
							{
								req.cacheMode = CacheMode.CACHE_ONLY;
							}
							else if ("HARD_CACHING".equalsIgnoreCase(s))
							{
								req.cacheMode = CacheMode.HARD_CACHING;
							}
							else if ("NO_CACHING".equalsIgnoreCase(s))
							{
								req.cacheMode = CacheMode.NO_CACHING;
							}
							else if ("SOFT_CACHING".equalsIgnoreCase(s))
							{
								req.cacheMode = CacheMode.SOFT_CACHING;
							}
							else
							{
								Log.w("HttpManager", "Invalid cache mode from configuration script: "+s);
							}
						}
					});

			addDescriptor(
					"asset",
					new MethodDescriptor()
					{
						@Override
						public IValue execute(Object instance, IValue[] parameters)
						{
							// Takes an asset name, a content type and an optional encoding; the
							// encoding is used only for text/ types and defaults to "utf8", so
							// non-text assets get null even when a third argument is given.
							if (parameters == null || parameters.length < 2 || parameters.length > 3)
							{
								throw new RuntimeException("a call to asset() requires 2 or 3 parameters");
							}

							String name = Convert.stringValue(parameters[0]);
							String contentType = Convert.stringValue(parameters[1]);
							String encoding = null;
							if (contentType.startsWith("text/"))
							{
								if (parameters.length == 3)
								{
									encoding = Convert.stringValue(parameters[2]);
								}
								else
								{
									encoding = "utf8";
								}
							}

							InputStream in = null;
							try
							{
								LoadRequest req = (LoadRequest) instance;
								Data data = new Data(req.getUrl(), HttpManager.context.getAssets(), name, contentType, encoding);
								in = data.getInputStream();
								return data;
							}
							catch (IOException e)
							{
								throw new RuntimeException("Unable to load asset named "+name, e);
							}
							finally
							{
								Data.closeStream(in);
							}
						}
					});

			addDescriptor(
					"text",
					new MethodDescriptor()
					{
						@Override
						public IValue execute(Object instance, IValue[] parameters)
						{
							// Accepts one to three arguments: the text, a content type (default
							// text/plain) and an encoding (default utf8).
							if (parameters == null || parameters.length < 1 || parameters.length > 3)
							{
								throw new RuntimeException("a call to asset() requires 2 or 3 parameters");
							}

							String txt = Convert.stringValue(parameters[0]);
							String contentType = "text/plain";
							if (parameters.length > 1)
							{
								contentType = Convert.stringValue(parameters[1]);
							}
							String encoding = "utf8";
							if (parameters.length == 3)
							{
								encoding = Convert.stringValue(parameters[2]);
							}

							try
							{
								LoadRequest req = (LoadRequest) instance;
								// The resulting Data can be assigned to the "response" property to
								// act as a mockup reply.
								return new Data(req.getUrl(), txt, contentType, encoding);
							}
							catch (Exception ex)
							{
								throw new RuntimeException("Unable to create mockup response", ex);
							}
						}
					});

			addDescriptor(
					"response",
					new PropertyDescriptor(null, true)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest req = (LoadRequest) instance;
							return Convert.yetiValue(req.mockupResponse);
						}

						@Override
						public void setValue(Object instance, IValue value)
						{
							LoadRequest lr = (LoadRequest) instance;
							// A non-null value makes every network attempt use this data instead
							// of issuing HTTP requests.
							lr.mockupResponse = (Data) Convert.objectValue(value);
						}
					});

			addDescriptor(
					"httpStatus",
					new PropertyDescriptor(DataType.TYPE_LONG, true)
					{
						@Override
						public IValue readValue(Object instance)
						{
							LoadRequest lr = (LoadRequest)instance;
							return Convert.yetiValue(lr.mockupHttpStatus);
						}

						@Override
						public void setValue(Object instance, IValue value)
						{
							LoadRequest lr = (LoadRequest)instance;
							// Leaving it at 0 makes the mockup count as 200 in loadFromNetwork.
							lr.mockupHttpStatus = Convert.intValue(value);
						}
					});
		}
	}

}
