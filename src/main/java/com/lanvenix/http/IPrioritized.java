/*
 * Exposes an integer priority; LoadGroup sums it along parent chains and LoadGroupManager takes
 * the highest.
 */
package com.lanvenix.http;

public interface IPrioritized {
	public int getPriority();
}
