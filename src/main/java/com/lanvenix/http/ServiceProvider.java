/*
 * Keeps a registry of service providers, each naming a retry strategy, setting an inactivity
 * timeout and listing URL patterns it applies to. Lookups go by registered name or by scanning
 * every provider's compiled patterns, and both fall back to the default installed by the static
 * block. A provider resolves its strategy name against RetryStrategy's presets only when asked, so
 * presets registered later are still found. ServiceProviderType exposes the settings to the yeti
 * VM.
 */
package com.lanvenix.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class ServiceProvider extends ObjectValue {

	private static final IDataType type = new ServiceProviderType();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static ConfigurableType<ServiceProvider> descriptor = new ConfigurableType(ServiceProvider.class, null);

	public static ServiceProvider getDefaultServiceProvider() {
		return descriptor.getDefault();
	}

	public static void setDefaultServiceProvider(ServiceProvider value) {
		descriptor.setDefault(value);
	}

	public static void registerServiceProvider(String name, ServiceProvider preset) {
		descriptor.set(name, preset);
	}

	public static ServiceProvider getServiceProvider(String name) {
		// Unknown names yield the default provider instead of null.
		ServiceProvider result = descriptor.get(name);
		return result != null ? result : descriptor.getDefault();
	}

	/**
	 * linear scan over all registered providers; falls back to the default one
	 */
	public static ServiceProvider getServiceProviderByRequestId(String requestId) {
		// The first provider whose patterns fully match the id wins, so with overlapping patterns
		// the iteration order of descriptor decides; providers without patterns never match.
		ServiceProvider sp;
		for(String name : descriptor) {
			sp = descriptor.get(name);
			if (sp.matches(requestId)) {
				return sp;
			}
		}
		sp = getDefaultServiceProvider();
		return sp;
	}

	static {
		descriptor.setDefault(new ServiceProvider());
	}

	/**
	 * name of the retry strategy to use
	 */
	String retryStrategy;

	/**
	 * inactivity timeout for this provider
	 */
	long inactivityTimeout;

	/**
	 * urls for which this service provider is to be used
	 */
	String[] urlPatterns;
	/**
	 * Compiled form of urlPatterns, same length and order; only setUrlPatterns keeps the two in
	 * step.
	 */
	private Pattern[] patterns;

	public ServiceProvider() {
		this.retryStrategy = null;
		this.inactivityTimeout = 15 * 1000;
		this.urlPatterns = null;
		this.patterns = null;
	}

	/**
	 * Resolved on each call; a null or unregistered name falls back to RetryStrategy's default.
	 */
	public RetryStrategy getDefaultRetryStrategy() {
		RetryStrategy result = null;
		if (retryStrategy != null) {
			result = RetryStrategy.getPresetStrategy(retryStrategy);
		}
		if (result == null) {
			result = RetryStrategy.getDefaultRetryStrategy();
		}
		return result;
	}

	public void setDefaultRetryStrategy(String name) {
		this.retryStrategy = name;
	}

	public long getInactivityTimeout() {
		return inactivityTimeout;
	}

	public void setInactivityTimeout(long value) {
		this.inactivityTimeout = value;
	}

	/**
	 * matches() uses Matcher.matches, which needs the whole input to match, so each pattern is
	 * widened to match anywhere. A pattern gets ".*" appended unless it ends with "$" or ".*", and
	 * prepended unless it starts with "^" or ".*": "api/v1" becomes ".*api/v1.*", "^https:"
	 * becomes "^https:.*". An invalid regex makes Pattern.compile throw.
	 */
	public void setUrlPatterns(String[] value) {
		this.urlPatterns = value;
		if (value != null) {
			this.patterns = new Pattern[value.length];
			int i = 0;
			for (String pattern : value) {
				if ( ! (pattern.endsWith("$") ||pattern.endsWith(".*"))) {
					pattern = pattern + ".*";
				}
				if ( ! (pattern.startsWith("^") || pattern.startsWith(".*"))) {
					pattern = ".*" + pattern;
				}
				this.patterns[i++] = Pattern.compile(pattern);
			}
		} else {
			this.patterns = null;
		}
	}

	public boolean matches(String url) {
		if (patterns != null) {
			Matcher m;
			for (Pattern p : patterns) {
				m = p.matcher(url);
				if (m.matches()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public IDataType getType() {
		return type;
	}

	static Descriptor descriptor() {
		return descriptor;
	}

	static void setSink(KitchenSink sink) {
		descriptor.setSink(sink);
	}

	static class ServiceProviderType extends ObjectDataType {

		private ServiceProviderType() {

			addDescriptor("inactivityTimeout", new PropertyDescriptor(DataType.TYPE_LONG, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((ServiceProvider) instance).inactivityTimeout);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((ServiceProvider) instance).inactivityTimeout = Convert.longValue(value);
				}
			});

			// The property is named "strategy" but stores the retryStrategy field.
			addDescriptor("strategy", new PropertyDescriptor(DataType.TYPE_STRING, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((ServiceProvider) instance).retryStrategy);
				}
				@Override
				public void setValue(Object instance, IValue value) {
					((ServiceProvider) instance).retryStrategy = Convert.stringValue(value);
				}
			});

			addDescriptor("patterns", new PropertyDescriptor(ListDataType.TYPE_STRING_LIST, true) {
				@Override
				public IValue readValue(Object instance) {
					return Convert.yetiValue(((ServiceProvider) instance).urlPatterns);
				}
				// Writes go through setUrlPatterns so the compiled patterns are rebuilt; assigning
				// urlPatterns directly would leave them stale.
				@Override
				public void setValue(Object instance, IValue value) {
					((ServiceProvider) instance).setUrlPatterns(Convert.stringArrayValue(value));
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
		// An unset strategy prints as "null", and each pattern is quoted.
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		sb.append("\tinactivityTimeout:\t ").append(inactivityTimeout).append("\n");
		sb.append("\tretryStrategy:\t ").append(retryStrategy).append("\n");
		sb.append("\tpatterns:\t");
		if (urlPatterns != null) {
			for (String p: urlPatterns) {
				sb.append(" \"").append(p).append("\"");
			}
		}
		sb.append("\n}");
		return sb.toString();
	}

}
