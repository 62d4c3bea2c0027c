package com.lanvenix.http;

//
// We may not always immediately be able to pass a LoadRequest, because our
// HttpManager may not have its service bound yet.  To make sure we can always initiate
// a request, we queue it until ready.
//
class LoadRequestRecord
{
	/**
	 * Holds either URL request fields or a web service, never both.
	 */
	String url;
	CacheMode cacheMode;
	ILoadGroup loadGroup;
	ILoadRequestListener listener;
	Object [] options;
	WebService service;
	
	public LoadRequestRecord(String aUrl, CacheMode aCacheMode, ILoadGroup aLoadGroup, ILoadRequestListener aListener, Object[] anOptions)
	{
		url = aUrl;
		loadGroup = aLoadGroup;
		listener = aListener;
		options = anOptions;
		cacheMode = aCacheMode;
	}
	
	public LoadRequestRecord(WebService aService)
	{
		service = aService;
	}
	
	
	/**
	 * Null never matches.
	 */
	public boolean isRequestId(String requestIdOrUrl) 	{
		if(requestIdOrUrl != null) {
			// web service records carry no options
			if(options != null) {
			
				for(int i=0; i<options.length; i+=2)			{				
					// Only the first REQUEST_ID pair is checked. If one is present, the URL is not
					// compared.
					if(options[i] == LoadOptions.REQUEST_ID) {
						return requestIdOrUrl.equals(options[i+1]);
					}
				}
			}

			// try the URL
			return requestIdOrUrl.equals(url);
		}
		
		return false;
	}
}
