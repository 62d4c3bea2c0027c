/*
 * Exposes the load group that an object's loads belong to.
 */
package com.lanvenix.http;

public interface ILoadable {
	
	public abstract ILoadGroup getLoadGroup();

}
