/*
 * Walks the RSS with SAX and keeps the enclosure URL of the first item that has a usable one.
 * startElement marks an item as open and, inside it, takes the url attribute of an enclosure, and
 * endElement closes the item. Once result is set, later enclosures are ignored, so getResult is
 * null when no enclosure inside an item had a valid url.
 */
package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the newscast podcast RSS: the result is the MP3 of the newest newscast, the enclosure of
 * the first item.
 */
public class RadioFeedParser extends BaseEyeReportResponseParser<URL>
{
    private static final String TAG = CnnLog.getTag(RadioFeedParser.class);

    private URL result;
    private boolean inItem;

    public RadioFeedParser(InputStream xmlStream)
    {
        super(xmlStream);
    }

    @Override
    public URL getResult()
    {
        return result;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException
    {
        if ("item".equals(localName))
        {
            inItem = true;
        }
        else if (inItem && result == null && "enclosure".equals(localName))
        {
            // A missing or malformed url leaves result null, so the next enclosure, in this item
            // or a later one, is tried.
            String url = atts.getValue("url");
            try
            {
                if (url != null)
                {
                    result = new URL(url);
                }
            }
            catch (MalformedURLException e)
            {
                CnnLog.w(TAG, "Invalid enclosure url: " + url);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        if ("item".equals(localName))
        {
            inItem = false;
        }
    }
}
