/*
 * SAX handler that collects the feed-level stat elements in the feed's namespace into a map with
 * one stats object per Period. The inItem flag is set at an item start tag and cleared at its end
 * tag, so stat elements inside items are ignored. Each stat's period attribute, given in seconds,
 * chooses the Period, and its story, vetted and comment counts are read as integers.
 */
package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.model.CnnIReportStats;
import com.veltaria.android.cnngo.ireport.model.CnnIReportStats.Period;
import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.io.InputStream;
import java.util.EnumMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse out Pulse data for Periods contained within the XML feed
 */
public class EyeReportPulseParser extends
        BaseEyeReportResponseParser<EnumMap<Period, CnnIReportStats>>
{
    private static final String TAG = CnnLog.getTag(EyeReportPulseParser.class);

    private EnumMap<Period, CnnIReportStats> result;
    private boolean inItem;

    public EyeReportPulseParser(InputStream xmlStream)
    {
        super(xmlStream);
        result = new EnumMap<Period, CnnIReportStats>(Period.class);
        inItem = false;
    }

    @Override
    public EnumMap<Period, CnnIReportStats> getResult()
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
        else if ("http://ireport.com/home/rss".equals(namespaceURI) &&
                 "stat".equals(localName) &&
                 !inItem)
        {
            CnnIReportStats stats = handleStatElem(atts);
            if (stats != null)
            {
                // If two stats map to the same Period, only the later one is kept.
                result.put(stats.getPeriod(), stats);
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

    private CnnIReportStats handleStatElem(Attributes attr)
    {
        CnnIReportStats ret = null;

        int secs = parseIntAttr(attr, "period", Integer.MIN_VALUE);
        // Integer.MIN_VALUE marks a period that is missing or not a number, so such a stat is
        // skipped and logged.
        if (secs == Integer.MIN_VALUE)
        {
            CnnLog.w(TAG, "Skipping invalid period: " + attr.getValue("period"));
        }
        else
        {
            Period p = Period.fromSecs(secs);
            // A count that is missing or malformed becomes 0, so a stat with only a valid period
            // yields 0 for all three counts.
            ret = new CnnIReportStats(p,
                    parseIntAttr(attr, "storyCount", 0),
                    parseIntAttr(attr, "vettedCount", 0),
                    parseIntAttr(attr, "commentCount", 0));
        }

        return ret;
    }

    /**
     * Returns defl when the attribute is absent or not an integer, and only the second case logs a
     * warning; for example, storyCount="12a" logs a warning and yields 0.
     */
    private static final int parseIntAttr(Attributes attr,
                                          String name,
                                          int defl)
    {
        int ret = defl;
        String strVal = attr.getValue(name);
        try
        {
            if (strVal != null)
            {
                ret = Integer.parseInt(strVal);
            }
        }
        catch (NumberFormatException e)
        {
            CnnLog.w(TAG, "Expected integer for \"" +
                     name + "\", got instead: " + strVal);
        }
        return ret;
    }
}
