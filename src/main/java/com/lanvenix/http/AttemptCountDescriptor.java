package com.lanvenix.http;

import yeti.util.Convert;
import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.data.PropertyDescriptor;

/**
 * A property descriptor that reads the attempt count of a RetryActuals
 *
 */
class AttemptCountDescriptor extends PropertyDescriptor {
	
	final RetryActuals.RetryActualsType owner;

	AttemptCountDescriptor(RetryActuals.RetryActualsType owner, IDataType type, boolean state) {
		super(type, state);
		this.owner = owner;
	}
	
	/**
	 * Returns the attempt count of the given RetryActuals
	 * @return attempt count
	 */
	public IValue readValue(Object object) {
		// Any object that is not a RetryActuals makes this throw ClassCastException. The count is
		// read without holding the RetryActuals monitor.
		RetryActuals o = (RetryActuals)object;
		return Convert.yetiValue(o.attemptCount);
	}
}
