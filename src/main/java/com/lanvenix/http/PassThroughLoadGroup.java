/*
 * Load group whose priority and prefetch flag are read on every call from the wrapped loadable's
 * current load group.
 */
package com.lanvenix.http;

public class PassThroughLoadGroup implements ILoadGroup {
	
	private ILoadable loadable;
	
	public PassThroughLoadGroup(ILoadable loadable){
		this.loadable = loadable;
	}

	@Override
	public int getPriority() {
		return loadable.getLoadGroup().getPriority();
	}
	
	@Override
	public boolean isPrefetch(){
		return loadable.getLoadGroup().isPrefetch();
	}

}
