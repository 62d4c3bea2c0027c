/*
 * SAX handler that reads the story element of the finish call's reply into a submit-response
 * object holding the story id and claim number.
 */
package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.model.CnnIReportSubmitResponse;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CnnIReportSubmitResponseParser extends
	BaseEyeReportResponseParser<CnnIReportSubmitResponse> 
{
	private CnnIReportSubmitResponse response;

    private final static String STORY_ELEMENT = "story";
	private final static String STORY_ID_ATTRIBUTE = "id";
	private final static String CLAIM_NUMBER_ATTRIBUTE = "claimNumber";
	
    public CnnIReportSubmitResponseParser(InputStream xmlStream)
    {
        super(xmlStream);
    }

	@Override
    public CnnIReportSubmitResponse getResult()
    {
        return response;
    }

	@Override
	public void startDocument() throws SAXException {
		response = new CnnIReportSubmitResponse();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Only the story element's attributes are used; an attribute it lacks becomes null, and if
		// there are several story elements the last one's values remain.
		if (qName.equals(STORY_ELEMENT)) {
			response.setStoryId((atts.getValue(STORY_ID_ATTRIBUTE)));
			response.setClaimNumber((atts.getValue(CLAIM_NUMBER_ATTRIBUTE)));
		}
	}
}
