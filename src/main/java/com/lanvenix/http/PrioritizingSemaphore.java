/*
 * Limits concurrent work by total weight and admits waiters by priority. Callers enter through
 * aquire: a contender joins the active list at once when the summed weight of active contenders is
 * below maxWeight. Otherwise it is queued in the chosen lane and its thread waits on its own
 * Condition. release must be called from the acquiring thread; it removes that thread's contender
 * and promotes waiters while weight stays below the limit. Promotion takes lanes in index order
 * and, within a lane, the highest current priority. All list access happens under the single lock.
 */
package com.lanvenix.http;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrioritizingSemaphore {
	private static final String LOG_TAG = "HttpManager";
	private Lock lock = new ReentrantLock();
	/**
	 * Indexed by the lane passed to aquire; lower indices are drained first on release.
	 */
	private ArrayList<Contender>[] lanes;
	private ArrayList<Contender> active;
	private int maxWeight;
	
	private class Contender {
		IPrioritized target;
		int weight;
		int lane;
		Condition condition;
		Thread thread;
		/**
		 * Priority read at promotion time and returned to the waiting thread by aquire.
		 */
		int resultingPriority;
		
		Contender(IPrioritized target, int weight, int lane){
			this.lane = lane;
			this.target = target;
			this.weight = weight;
			condition = lock.newCondition();
			// Captures the acquiring thread; release matches contenders by thread identity.
			thread = Thread.currentThread();
		}
	}
	
	public PrioritizingSemaphore(int maxWeight){
		this(maxWeight, 1);
	}

	public void setMaxWeight(int maxWeight) {
		this.maxWeight = maxWeight;
	}
	
	public PrioritizingSemaphore(int maxWeight, int lanes){
		assert lanes > 0 : "cannot create a semaphore with 0 lates. Has to be at least one";
		// When assertions are disabled, a non-positive lane count falls back to one lane.
		if(lanes<=0) {
			lanes = 1;
		}
		this.lanes = new ArrayList[lanes];
		for(int i = 0; i < lanes; i++){
			this.lanes[i] = new ArrayList<PrioritizingSemaphore.Contender>();
		}
		active = new ArrayList<PrioritizingSemaphore.Contender>();
		this.maxWeight = maxWeight;
	}
	
	public int aquire(IPrioritized target, int weight) throws InterruptedException {
		return this.aquire(target, weight, 0);
	}
	
	public int currentWeight(){
		int result = 0;
		for(int i = 0; i < active.size(); i ++){
			Contender c = active.get(i);
			result += c.weight;
		}
		return result;
	}
	
	/**
	 * Searches from the end and returns the last contender owned by the calling thread, or -1 if
	 * none.
	 */
	private int indexOfCurrentContender(ArrayList<Contender> contenders){
		for(int i = contenders.size()-1; i >= 0; i--){
			Contender c = contenders.get(i);
			if(c.thread == Thread.currentThread()) return i;
		}
		return -1;
	}
	
	public int aquire(IPrioritized target, int weight, int lane) throws InterruptedException {
		Contender contender = new Contender(target, weight, lane);
		try {
			lock.lock();
			// Only the current total is compared: with maxWeight 4 and active weight 3, a
			// contender of weight 2 is admitted, bringing the total to 5.
			if(currentWeight() < maxWeight){
				active.add(contender);			
				return target.getPriority();
			} else {
				lanes[lane].add(contender);
				try {
					contender.condition.await();
				} catch (InterruptedException e){
					// remove fails only when release has already moved this contender into active.
					if(!lanes[lane].remove(contender)){
						// Already admitted to active: keep the slot and restore the interrupt flag.
						Thread.currentThread().interrupt();
						return contender.resultingPriority;
					}
					throw e;
				}
				return contender.resultingPriority;
			}
		} finally {
			lock.unlock();		
		}
	}
	
	public void release (){
		try {
			lock.lock();
			int index = indexOfCurrentContender(active);
			if(index < 0){
				Log.w(LOG_TAG,"PrioritizingSemaphore: Trying to release lock that is not held");
				return;
			}
			active.remove(index);
			// Each pass promotes one waiter; the loop stops once weight reaches maxWeight or every
			// lane is empty.
			while(currentWeight() < maxWeight){
				boolean added = false;
				for(int i = 0; i < lanes.length; i++){
					 ArrayList<Contender> lane = lanes[i];
					 if(lane.size()>0){
						 // walk all items in this lane to find highest priority
						 Contender topContender = null;
						 int maxP = 0;
						 int topIndex = 0;
						 for(int j = 0; j < lane.size(); j++){
							 Contender c = lane.get(j);
							 int p = c.target.getPriority();
							 // Strict greater-than keeps the earliest contender on ties, so
							 // priorities 5, 7, 7 pick index 1.
							 if(topContender == null || p > maxP){
								 maxP = p;
								 topContender = c;
								 topIndex = j;
								 c.resultingPriority = p;
							 }
						 }
						 active.add(topContender);
						 lane.remove(topIndex);
						 topContender.condition.signal();
						 added = true;
						 break;
					 }
				}
				if(!added) return;
			}
		} finally {
			lock.unlock();				
		}
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("active:\t ");
		sb.append(active.toString());
		sb.append('\n');
		for(int i = 0; i < lanes.length; i++){
			sb.append("lane " + i + ":\t ");
			sb.append(lanes[i].toString());
			sb.append('\n');
		}
		
		return sb.toString();
	}
}
