/*
 * Treats a list of groups as one group: priority is the highest member priority, and prefetch
 * holds only when every member is prefetch. An empty manager reports priority 0 and prefetch true.
 * Since highest starts at 0, members that all have negative priorities also yield 0.
 */
package com.lanvenix.http;

import java.util.ArrayList;

public class LoadGroupManager implements ILoadGroup {

	private ArrayList<ILoadGroup> loadGroups = new ArrayList<ILoadGroup>();

	public LoadGroupManager() {

	}
	
	public LoadGroupManager(ILoadGroup...loadGroups) {
		add(loadGroups);
	}

	public synchronized void add(ILoadGroup ...loadGroups) {
		for(int i=0; i<loadGroups.length; i++ ) {
			this.loadGroups.add(loadGroups[i]);
		}
	}

	public synchronized void remove(ILoadGroup loadGroup) {
		for (int i = loadGroups.size() - 1; i >= 0; i--) {
			// Compares by identity and removes only the last occurrence of a group added more than
			// once.
			if (loadGroups.get(i) == loadGroup) {
				loadGroups.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Keeps the first position entries; with 5 groups and position 2, three are removed, and a
	 * position at or above size changes nothing.
	 */
	public synchronized void trancateAfter(int position) {
		while(loadGroups.size() > position) {
			loadGroups.remove(loadGroups.size() - 1);
		}
	}

	public synchronized int size() {
		return loadGroups.size();
	}
	
	public synchronized int getPriority() {
		int highest = 0;
		for (int i = loadGroups.size() - 1; i >= 0; i--) {
			ILoadGroup loadGroup = loadGroups.get(i);
			int p = loadGroup.getPriority();
			if(p > highest) highest = p;
		}
		return highest;
	}
	
	public synchronized boolean isPrefetch() {
		for (int i = loadGroups.size() - 1; i >= 0; i--) {
			ILoadGroup loadGroup = loadGroups.get(i);
			if(!loadGroup.isPrefetch()) return false;
		}
		return true;
	}
}
