/*
 * Holds a priority and a prefetch flag, optionally chained to a parent group. Priority is summed
 * along the chain, so a group with priority 2 under a parent reporting 5 returns 7. The
 * constructor taking only a parent and a priority makes prefetch come from the parent instead of
 * the group's own flag.
 */
package com.lanvenix.http;

/**
 * If you insist on dealing with priorities and prefetch manually, you can use
 * a LoadGroup to encapsulate the information. 
 *
 */
public class LoadGroup implements ILoadGroup {
	private boolean inheritPrefetch;
	private ILoadGroup superGroup;
	private int priority;
	private boolean prefetch;
	
	public LoadGroup(ILoadGroup superGroup, int priority, boolean prefetch) {
		this.superGroup = superGroup;
		this.priority = priority;
		this.prefetch = prefetch;
	}

	public LoadGroup(int priority, boolean prefetch) {
		this.priority = priority;
		this.prefetch = prefetch;
	}

	public LoadGroup(ILoadGroup superGroup, int priority) {
		this.superGroup = superGroup;
		this.priority = priority;
		// Requires a non-null parent, since isPrefetch then calls superGroup.
		this.inheritPrefetch = true;
	}
	
	

	@Override												
	public synchronized int getPriority() {
		int retVal = priority;
		if(superGroup != null)			{
			retVal += superGroup.getPriority();
		}
		return retVal;
	}

	@Override
	public synchronized boolean isPrefetch()	{
		return inheritPrefetch ? superGroup.isPrefetch() : prefetch;
	}

}
