/*
 * Reads an input stream fully into a string once, parses that string as a JSON array, and hands
 * the array to the subclass's handleResults(JSONArray). The text and the parsed array are both
 * kept in fields, so getContents, parse and getParseResults share one read of the stream, and
 * whichever of them runs first does that read. Read errors and JSON errors are logged and become
 * false or null rather than being thrown.
 */
package com.veltaria.android.cnngo.ireport.utils;

import android.util.Log;

import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.veltaria.android.cnngo.ireport.service.FetchUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provides the ground work for reading from a stream that's expected to hold JSON
 * as its contents.
 */
abstract class BaseJSONParser
{
    private static final String TAG = CnnLog.getTag(BaseJSONParser.class);

    private static Integer callCount = 1;

    /**
     * Null until the stream has been read successfully; a failed read leaves it null, so a later
     * call reads the stream again.
     */
    private String contents = null;
    private final InputStream feed;
    private JSONArray parseResults;
    
    protected BaseJSONParser(final InputStream feed)
    {
        this.feed = feed;
    }

    protected String getContents()
    {
        if (contents == null)
        {
            try
            {
                contents = FetchUtils.convertStreamToString(feed);
            }
            catch (IOException e)
            {
                CnnLog.e(TAG, "convertStreamToString failed\n" + CnnLog.getStackTraceString(e));
            }
        }

        return contents;
    }
    
    /**
     * Returns false when the stream cannot be read; otherwise returns the outcome of
     * handleResults, which is also false when the text is not a valid JSON array.
     */
    public boolean parse()
    {
        boolean result = true;
        String text;

        try
        {
            if(contents != null)
            {
                text = contents;
            }
            else
            {
                text = contents = FetchUtils.convertStreamToString(feed);
            }
        }
        catch (IOException e)
        {
            CnnLog.e(TAG, "convertStreamToString failed\n" + Log.getStackTraceString(e));
            result = false;
            return result;
        }
        
        result = handleResults(text);

       
        return result;
    }
    
    protected JSONArray getParseResults()
    {
    		// Parses the cached text on first use; returns null if the text could not be read or
    		// is not a JSON array.
    		if (parseResults == null)
    		{
    			try
    			{
    				String text = getContents();
    				if (text != null) {parseResults = new JSONArray(text);}
    			}
    			catch (JSONException e)
    			{
    				CnnLog.e(TAG, CnnLog.getStackTraceString(e));
    			}
    		}
    		return parseResults;
    }
    
    protected boolean handleResults(String rawJson)
    {
    		boolean result = false;
    		try
    		{
	    		// If getParseResults already built the array, that array is used and rawJson is
	    		// ignored.
	    		if (parseResults == null)
	    		{
	    			parseResults = new JSONArray(rawJson);      		
	    		}
       		result = handleResults(parseResults);
	    	}
	    catch (JSONException e)
	    {
	    		CnnLog.e(TAG, CnnLog.getStackTraceString(e));
	    		result = false;
	    }
       return result;
    }
    
    protected abstract boolean handleResults(JSONArray parsed) throws JSONException;
}
