/*
 * Holds a request's retry timings and attempt count as a script-visible object value. All
 * instances share one static RetryActualsType, which exposes only attemptCount, read through
 * AttemptCountDescriptor.
 */
package com.lanvenix.http;

import yeti.vm.IDataType;
import yeti.vm.data.DataType;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.ObjectValue;

/**
 * A dynaval that keeps the retry attempt count and timings of a request
 *
 */
class RetryActuals extends ObjectValue {
	
	private static final IDataType type = new RetryActualsType();
	
	long submitted;
	long executionStarted;
	long lastAttemptStarted;
	long lastAttemptEnded;
	int attemptCount;

	
	/**
	 * Timestamps are epoch milliseconds; executionStarted is set only on the first call, while it
	 * is still 0, and lastAttemptStarted is set on every call.
	 */
	synchronized void executionWillStart(){
		long now = System.currentTimeMillis();
		if(executionStarted == 0) {
			executionStarted = now;
		}
		lastAttemptStarted = now;
	}
	
	
	public IDataType getType() {
		return type;
	}

	static class RetryActualsType extends ObjectDataType {
		private RetryActualsType(){
			addDescriptor("attemptCount", new AttemptCountDescriptor(this, DataType.TYPE_LONG, false));
		}
	}
	
}
