/*
 * SAX handler that turns the reply from the start or next call into a start-response object by
 * copying attributes from its story-token and upload-token elements. startDocument creates that
 * object, so each document gets a fresh one, and getResult is null until parsing has begun. The
 * upload session later reads the upload token to send files and the story token to finish the
 * report.
 */
package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.model.CnnIReportStartResponse;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CnnIReportStartResponseParser extends
	BaseEyeReportResponseParser<CnnIReportStartResponse> 
{
	private CnnIReportStartResponse response;

    private final static String STORY_TOKEN_ELEMENT = "story-token";
	private final static String STORY_TOKEN_NAME_ATTR = "name";
	private final static String STORY_TOKEN_VALUE_ATTR = "value";
	private final static String STORY_TOKEN_NAME_FIELD_ATTR = "name-field";
	
	private final static String UPLOAD_TOKEN_ELEMENT = "upload-token";
	private final static String UPLOAD_TOKEN_URL_ATTR = "url";
	private final static String UPLOAD_TOKEN_SITE_ATTR = "site";
	private final static String UPLOAD_TOKEN_ID_ATTR = "id";
	
    public CnnIReportStartResponseParser(InputStream xmlStream)
    {
        super(xmlStream);
    }

	@Override
    public CnnIReportStartResponse getResult()
    {
        return response;
    }

	@Override
	public void startDocument() throws SAXException {
		response = new CnnIReportStartResponse();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Matches on qName, so a prefixed element name would not match. A missing attribute sets
		// its field to null, and if an element appears twice the later values win.
		if (qName.equals(STORY_TOKEN_ELEMENT)) {
			response.setStoryTokenName(atts.getValue(STORY_TOKEN_NAME_ATTR));
			response.setStoryTokenNameField(atts
					.getValue(STORY_TOKEN_NAME_FIELD_ATTR));
			response.setStoryTokenValue(atts.getValue(STORY_TOKEN_VALUE_ATTR));
		}else if(qName.equals(UPLOAD_TOKEN_ELEMENT)){
			response.setUploadTokenId(atts.getValue(UPLOAD_TOKEN_ID_ATTR));
			response.setUploadTokenSite(atts.getValue(UPLOAD_TOKEN_SITE_ATTR));
			response.setUploadTokenUrl((atts.getValue(UPLOAD_TOKEN_URL_ATTR)));
		}
	}
}
