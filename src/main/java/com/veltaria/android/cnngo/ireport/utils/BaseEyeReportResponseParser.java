package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides the ground work for reading an iReport ("EyeReport") answer that holds XML: the stream
 * is parsed with SAX, the subclass as the handler, and the subclass hands out what it built through
 * getResult. Elements come with their namespace URI, local name and prefixed qualified name.
 */
public abstract class BaseEyeReportResponseParser<T> extends DefaultHandler
{
    private static final String TAG = CnnLog.getTag(BaseEyeReportResponseParser.class);

    private final InputStream xml;

    protected BaseEyeReportResponseParser(final InputStream xml)
    {
        this.xml = xml;
    }

    /**
     * @return false when the stream could not be read or is not well-formed XML; the result then
     * holds what was read before the failure.
     */
    public boolean parse()
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            reader.setContentHandler(this);
            reader.setErrorHandler(this);
            reader.parse(new InputSource(xml));
            return true;
        }
        catch (Exception e)
        {
            CnnLog.e(TAG, "Parse failed\n" + CnnLog.getStackTraceString(e));
            return false;
        }
    }

    public abstract T getResult();
}
