/*
 * Wraps the outcome of one LoadRequest (raw data with an HTTP status, an Error, or an already
 * converted object) and hands it to the request's delegates. deliverToAll walks the request's
 * delegate records under the request's lock and calls deliver for each. deliver converts the data
 * lazily with the request's converter, then posts a callback to the main thread handler. Each
 * posted callback re-checks cancellation and prefetch under the record's lock, because either may
 * change before it runs.
 */
package com.lanvenix.http;

import android.util.Log;

import org.apache.http.HttpStatus;

class LoadResponse {
	Data data;
	int httpStatus;
	/**
	 * Set once convert has run, so repeated deliveries to several delegates reuse one conversion
	 * result.
	 */
	boolean converted = false;
	Object convertedResponse;
	private LoadRequest loadRequest;
	Error error;

	LoadResponse(LoadRequest loadRequest, int httpStatus, Data data){
		this.loadRequest = loadRequest;
		this.httpStatus = httpStatus;
		this.data = data;
	}
	
	LoadResponse(LoadRequest loadRequest, Data data){
		this.loadRequest = loadRequest;
		httpStatus = HttpStatus.SC_OK;
		this.data = data;
	}
	
	/**
	 * httpStatus keeps its default of 0 for error responses.
	 */
	LoadResponse(LoadRequest loadRequest, Error error){
		this.loadRequest = loadRequest;
		this.error = error;
	}

	/**
	 * converted stays false here, but deliver skips conversion because convertedResponse is
	 * already non-null.
	 */
	LoadResponse(LoadRequest loadRequest, Object convertedResponse) {
		this.loadRequest = loadRequest;
		this.convertedResponse = convertedResponse;
	}

	boolean isError(){
		return error != null;
	}
	
	/**
	 * A thrown exception becomes an Error stored in convertedResponse, which deliver then reports
	 * through requestFailed instead of rethrowing.
	 */
	public void convert(IDataConverter<?> converter) {
		if(!converted){
			try {
				convertedResponse = converter.convert(data);
			} catch (Exception e) {
				convertedResponse = new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_EXCEPTION_WHILE_CONVERTING, "Conversion error", e);
			}
			converted = true;
		}
	}
	
	void deliverToAll(boolean removeAfterDelivering){
		synchronized(loadRequest){
			// Iterating from the end means removing index i leaves the earlier indices still to be
			// visited unchanged.
			for(int i = loadRequest.delegateRecords.size()-1; i >= 0; i--) {
				DelegateRecord record = loadRequest.delegateRecords.get(i);
				deliver(record);
	            if ( removeAfterDelivering ) {
	            	loadRequest.delegateRecords.remove( i );
	            }
			}
		}
	}
	
	void deliver(final DelegateRecord record){
		if(record.delegate == null) return;
		// Records whose load group is a prefetch get no callback at all.
		if(record.loadGroup != null && record.loadGroup.isPrefetch()){
			return;
		}
		if(error != null){
			HttpManagerService.instance.mainThreadHandler.post(new Runnable() {
				public void run() {
					synchronized(record){
						try {
							if(record.cancelled) return;
				    		if(record.loadGroup != null && record.loadGroup.isPrefetch()) {
				    			return;
				    		}
				    		record.delegate.requestFailed(loadRequest.requestId, error);
						} catch (Throwable e) {
							Log.e("HttpManager","Caught exception while executing a callback: " + e.toString(), e);
						}
					}
				}
			});
			return;
		}
		if(data == null && convertedResponse == null) {
			throw new RuntimeException("Shouldn't be here");
		}
		if(convertedResponse == null){
			convert(loadRequest.converter);
		}
		final Object result = convertedResponse;
		if(result instanceof Error){
			HttpManagerService.instance.mainThreadHandler.post(new Runnable() {
				public void run() {
					synchronized(record){
						try {
							if(record.cancelled) return;
				    		if(record.loadGroup != null && record.loadGroup.isPrefetch()) {
				    			return;
				    		}
					    	record.delegate.requestFailed(loadRequest.requestId, (Error)result);
						} catch (Throwable e) {
							Log.e("HttpManager","Caught exception while executing a callback: " + e.toString(), e);
						}
					}
				}
			});
			return;
		}
		HttpManagerService.instance.mainThreadHandler.post(new Runnable() {
			public void run() {
				synchronized(record){
					try {
						if(record.cancelled) return;
						if(record.loadGroup != null && record.loadGroup.isPrefetch()){
							return;
						}
						// The service delegate also receives the status, headers and cookies; when
						// data is null the headers and cookies arrive as null.
						if(record.delegate == loadRequest.service){
			          		loadRequest.service.requestReceivedResponse(httpStatus, data, result, data == null ? null : data.getHeaders(), data == null ? null : data.getCookies());
			          	} else {
				    		record.delegate.requestReceivedResponse(loadRequest.requestId, data, result);
			          	}
					} catch (Throwable e) {
						Log.e("HttpManager","Caught exception while executing a callback: " + e.toString(), e);
					}
				}
			}
		});
	}


}
