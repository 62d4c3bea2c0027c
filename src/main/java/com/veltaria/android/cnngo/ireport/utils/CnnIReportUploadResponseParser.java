/*
 * SAX handler that builds an upload-response object from the text of the status, timestamp and
 * message elements. characters appends text into one builder that endElement reads and then
 * empties, so each field gets all text gathered since the previous end tag.
 */
package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadResponse;

import java.io.InputStream;

import org.xml.sax.SAXException;

public class CnnIReportUploadResponseParser extends
		BaseEyeReportResponseParser<CnnIReportUploadResponse> {

	private CnnIReportUploadResponse mResponse;
	
	private StringBuilder mStringBuilder;
	
	private final static String STATUS = "status";
	private final static String TIMESTAMP = "timestamp";
	private final static String ERROR_MESSAGE = "message";

	public CnnIReportUploadResponseParser(InputStream xmlStream) {
		super(xmlStream);
	}
	@Override
	public CnnIReportUploadResponse getResult() {
		return mResponse;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mStringBuilder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Names are compared by localName without regard to case. Because the builder is cleared
		// only at end tags, text before a start tag joins the next value: for example,
		// "</status>\n<timestamp>5</timestamp>" stores "\n5" as the timestamp.
		if(localName.equalsIgnoreCase(STATUS)){
			mResponse.setStatus(mStringBuilder.toString());
		}else if(localName.equalsIgnoreCase(TIMESTAMP)){
			mResponse.setTimestamp(mStringBuilder.toString());
		}else if(localName.equalsIgnoreCase(ERROR_MESSAGE)){
			mResponse.setErrorMessage(mStringBuilder.toString());
		}
		// clear the string builder
		mStringBuilder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		mResponse = new CnnIReportUploadResponse();
		mStringBuilder = new StringBuilder();
	}

}
