package com.lanvenix.http;

//
// If you want to know when the HttpManagerService is started up, you can
// implement this.
//
public interface IHttpManagerDelegate {
	
	/**
	 * Service lifecycle callbacks for the application.
	 */
	public void onHttpManagerServiceStart();
	public void onHttpManagerServiceConnect();
	public void onHttpManagerServiceStop();

}
