package com.lanvenix.http;

//
// You implement this interface to make sure a given HTTP request is performed 
// after all the requested conditions are met.
//
public interface IConditionManager {
	
	//
	// Asks the manager to start bringing about the given condition.
	//
	void requireCondition(long condition, ILoadGroup notifyListener);
	
	//
	// Return true if the requested condition already satisfied
	//
	boolean isConditionMet(long condition);
}
