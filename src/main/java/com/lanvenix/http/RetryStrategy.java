/*
 * Holds the timing and attempt limits for retrying an HTTP request, and decides against a
 * per-request RetryActuals record whether another attempt is allowed or the request has timed out.
 * Every duration is compared with differences of System.currentTimeMillis(), so all of them are
 * milliseconds. Instances live in a static ConfigurableType as a default plus named presets, and
 * RetryStrategyType exposes each field to the yeti VM as a named property. hasTimedOut applies the
 * per-attempt limit only while lastAttemptStarted is non-zero, and shouldKeepRetrying clears that
 * value whenever an attempt ends.
 */
package com.lanvenix.http;

import yeti.util.Convert;
import yeti.util.ConfigurableType;
import yeti.util.KitchenSink;
import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.Descriptor;
import yeti.vm.data.ListDataType;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.ObjectValue;
import yeti.vm.data.PropertyDescriptor;

public class RetryStrategy extends ObjectValue {

	protected static final String LOG_TAG = "RetryStrategy";

	private static final IDataType type = new RetryStrategyType();

	/**
	 * Holds the default strategy and presets keyed by name; the static accessors above and below
	 * delegate to it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static ConfigurableType<RetryStrategy> descriptor = new ConfigurableType(RetryStrategy.class, null);

	static Descriptor descriptor() {
		return descriptor;
	}

	static void setSink(KitchenSink sink) {
		descriptor.setSink(sink);
	}

	public static RetryStrategy getDefaultRetryStrategy() {
		RetryStrategy result = descriptor.getDefault();
		return result != null ? result : descriptor.getDefault();
	}

	public static void setDefaultRetryStrategy(RetryStrategy value) {
		descriptor.setDefault(value);
	}

	public static void setPresetStrategy(String name, RetryStrategy preset) {
		descriptor.set(name, preset);
	}

	public static RetryStrategy getPresetStrategy(String name) {
		return descriptor.get(name);
	}

	static {

		// This block must stay below the descriptor declaration: static initializers run in
		// textual order, and descriptor would otherwise still be null here.
		descriptor.setDefault(new RetryStrategy());

	}

	/**
	 * time period to keep retrying
	 */
	long retryTimeout;

	/**
	 * time period allowed for a single attempt; 0 means no timeout
	 */
	long attemptTimeout;

	/**
	 * how long to wait before next attempt after the current one failed
	 */
	long attemptInterval;

	/**
	 * maximum attempts to make <= 0 means no limit
	 */
	int maxNumberOfAttempts;


	/**
	 * a request-level timeout measured from submission; 0 means no timeout
	 */
	long hardTimeout;

	/**
	 * Measured from actuals.executionStarted rather than from submission; 0 disables it, and it is
	 * also ignored while executionStarted is still 0.
	 */
	long hardTimeoutFromStart;

	/**
	 * http response codes to retry
	 */
	int[] httpStatusCodesToRetry;

	/**
	 * Defaults: keep retrying for 60 * 1000 = 60000 ms and wait 1000 ms between attempts. With
	 * maxNumberOfAttempts = 1, the first failed attempt already stops retrying, because
	 * shouldKeepRetrying counts that attempt before comparing.
	 */
	public RetryStrategy() {
		retryTimeout = 60 * 1000;
		attemptTimeout = 0;
		attemptInterval = 1000;
		maxNumberOfAttempts = 1;
		hardTimeout = 0;
		hardTimeoutFromStart = 0;
		httpStatusCodesToRetry = null;
	}

	/**
	 * The status-code array is assigned by reference, so both strategies share one array and
	 * element changes show in both.
	 */
	protected RetryStrategy(RetryStrategy copyFrom) {
		this.retryTimeout = copyFrom.retryTimeout;
		this.attemptTimeout = copyFrom.attemptTimeout;
		this.attemptInterval = copyFrom.attemptInterval;
		this.maxNumberOfAttempts = copyFrom.maxNumberOfAttempts;
		this.hardTimeout = copyFrom.hardTimeout;
		this.hardTimeoutFromStart = copyFrom.hardTimeoutFromStart;
		this.httpStatusCodesToRetry = copyFrom.httpStatusCodesToRetry;
	}

	/**
	 * Linear scan of the configured codes; a null or empty array retries no status.
	 */
	boolean shouldRetryUrlAfterHttpStatus(int httpStatus) {
		if (httpStatusCodesToRetry != null) {
			for (int i = 0; i < httpStatusCodesToRetry.length; i++) {
				if (httpStatusCodesToRetry[i] == httpStatus) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Called when an attempt has ended. Under the actuals lock it stamps the end time, clears the
	 * start and counts the attempt, then returns false at the first limit reached. The order is:
	 * retryTimeout since executionStarted (skipped while that is 0), attempt count, hardTimeout
	 * since submission, hardTimeoutFromStart.
	 */
	boolean shouldKeepRetrying(RetryActuals actuals) {
		boolean result = true;
		long now = System.currentTimeMillis();
		synchronized(actuals) {
			actuals.lastAttemptEnded = now;
			// A zero start means no attempt is in progress, which keeps hasTimedOut from applying
			// attemptTimeout during the wait between attempts.
			actuals.lastAttemptStarted = 0;
			// Counted before the limit check: with maxNumberOfAttempts = 3 the third failure makes
			// the count 3 and stops, so at most three attempts run; a value of 0 or less skips
			// that check.
			actuals.attemptCount += 1;
			long timestamp = actuals.executionStarted;
			// Strictly greater: with retryTimeout 60000 and execution started at t, a failure at t
			// + 60000 still allows a retry, but one at t + 60001 does not.
			if (timestamp != 0 && (now - timestamp > retryTimeout)) {
				result = false;
			} else if (maxNumberOfAttempts > 0 && actuals.attemptCount >= maxNumberOfAttempts) {
				result = false;
			} else if (hardTimeout > 0 && (now - actuals.submitted) >= hardTimeout) {
				result = false;
			} else if (hardTimeoutFromStart > 0 && actuals.executionStarted > 0 && (now - actuals.executionStarted) >= hardTimeoutFromStart) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Checks the same hard limits plus attemptTimeout, reading the actuals under their lock
	 * without changing them. With attemptTimeout 5000 and an attempt started at t, the result
	 * turns true at t + 5000.
	 */
	boolean hasTimedOut(RetryActuals actuals) {
		synchronized(actuals) {
			boolean result;
			long now = System.currentTimeMillis();
			if (hardTimeout > 0 && (now - actuals.submitted) >= hardTimeout) {
				result = true;
			} else if (hardTimeoutFromStart > 0 && actuals.executionStarted > 0 && (now - actuals.executionStarted) >= hardTimeoutFromStart) {
				result = true;
			} else if (attemptTimeout > 0 && actuals.lastAttemptStarted > 0 && (now - actuals.lastAttemptStarted) >= attemptTimeout) {
				result = true;
			} else {
				result = false;
			}
			return result;
		}
	}

	public long getRetryTimeout() {
		return retryTimeout;
	}

	public void setRetryTimeout(long retryTimeout) {
		this.retryTimeout = retryTimeout;
	}

	public long getAttemptTimeout() {
		return attemptTimeout;
	}

	public void setAttemptTimeout(long attemptTimeout) {
		this.attemptTimeout = attemptTimeout;
	}

	public long getAttemptInterval() {
		return attemptInterval;
	}

	public void setAttemptInterval(long attemptInterval) {
		this.attemptInterval = attemptInterval;
	}

	public int getMaxNumberOfAttempts() {
		return maxNumberOfAttempts;
	}

	public void setMaxNumberOfAttempts(int maxNumberOfAttempts) {
		this.maxNumberOfAttempts = maxNumberOfAttempts;
	}

	public long getHardTimeout() {
		return hardTimeout;
	}

	public void setHardTimeout(long hardTimeout) {
		this.hardTimeout = hardTimeout;
	}

	public long getHardTimeoutFromStart() {
		return hardTimeoutFromStart;
	}

	public void setHardTimeoutFromStart(long hardTimeoutFromStart) {
		this.hardTimeoutFromStart = hardTimeoutFromStart;
	}

	public int[] getHttpStatusCodesToRetry() {
		return httpStatusCodesToRetry;
	}

	/**
	 * Varargs lets callers write setHttpStatusCodesToRetry(502, 503); the array is stored as
	 * given.
	 */
	public void setHttpStatusCodesToRetry(int... httpStatusCodesToRetry) {
		this.httpStatusCodesToRetry = httpStatusCodesToRetry;
	}

	@Override
	public IDataType getType() {
		return type;
	}

	/**
	 * Each addDescriptor call binds a property named like its field to a reader that wraps the
	 * field with Convert.yetiValue and a writer that converts the incoming value and assigns the
	 * field directly, bypassing the setters.
	 */
	static class RetryStrategyType extends ObjectDataType {

		private RetryStrategyType() {

			addDescriptor("retryTimeout", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).retryTimeout);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).retryTimeout = Convert.longValue(value);
				}
			});

			addDescriptor("attemptTimeout", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).attemptTimeout);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).attemptTimeout = Convert.longValue(value);
				}
			});

			addDescriptor("attemptInterval", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).attemptInterval);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).attemptInterval = Convert.longValue(value);
				}
			});

			addDescriptor("maxNumberOfAttempts", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).maxNumberOfAttempts);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).maxNumberOfAttempts = Convert.intValue(value);
				}
			});

			addDescriptor("hardTimeout", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).hardTimeout);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).hardTimeout = Convert.longValue(value);
				}
			});

			addDescriptor("hardTimeoutFromStart", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).hardTimeoutFromStart);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).hardTimeoutFromStart = Convert.longValue(value);
				}
			});

			// Exposed as a long list and converted to an int array on write, which replaces the
			// whole array.
			addDescriptor("httpStatusCodesToRetry", new PropertyDescriptor(ListDataType.TYPE_LONG_LIST, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((RetryStrategy) instance).httpStatusCodesToRetry);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((RetryStrategy) instance).httpStatusCodesToRetry = Convert.intArrayValue(value);
				}
			});

		}

	}



	public static String dump() {
		StringBuilder sb = new StringBuilder();
		descriptor.dump(sb);
		return sb.toString();
	}

	@Override
	public String toString() {
		// One tab-indented line per field inside braces; status codes follow their label separated
		// by spaces, and the label stands alone when the array is null.
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		sb.append("\tretryTimeout:\t ").append(retryTimeout).append("\n");
		sb.append("\tattemptTimeout:\t ").append(attemptTimeout).append("\n");
		sb.append("\tattemptInterval:\t ").append(attemptInterval).append("\n");
		sb.append("\tmaxNumberOfAttempts:\t ").append(maxNumberOfAttempts).append("\n");
		sb.append("\thardTimeout:\t ").append(hardTimeout).append("\n");
		sb.append("\thardTimeoutFromStart:\t ").append(hardTimeoutFromStart).append("\n");
		sb.append("\thttpStatusCodesToRetry:\t");
		if (httpStatusCodesToRetry != null) {
			for (int code: httpStatusCodesToRetry) {
				sb.append(" ").append(code);
			}
		}
		sb.append("\n}");
		return sb.toString();
	}

}
