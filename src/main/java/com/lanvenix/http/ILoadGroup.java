/*
 * Combines a priority with a flag marking a group of loads as prefetch.
 */
package com.lanvenix.http;

public interface ILoadGroup extends IPrioritized {

	boolean isPrefetch();	
}
