package com.lanvenix.http.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A set that counts how often each element was added. An element stays in the set until it has
 * been removed as often as it was added. size() and iteration see each element once.
 */
public class CountingSet<T> implements Iterable<T> {

	private HashMap<T, Integer> counts = new HashMap<T, Integer>();

	public void add(T element) {
		Integer count = counts.get(element);
		counts.put(element, count == null ? 1 : count + 1);
	}

	public void remove(T element) {
		Integer count = counts.get(element);
		if (count != null) {
			if (count > 1) {
				counts.put(element, count - 1);
			} else {
				counts.remove(element);
			}
		}
	}

	public boolean contains(T element) {
		return counts.containsKey(element);
	}

	public int size() {
		return counts.size();
	}

	public void clear() {
		counts.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return counts.keySet().iterator();
	}
}
