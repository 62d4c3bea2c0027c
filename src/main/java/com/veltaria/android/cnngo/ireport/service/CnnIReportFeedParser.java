/*
 * Reads an RSS feed of reports with a SAX parser and returns one list item per item element. Each
 * convert call builds a fresh Parser and closes the input stream afterwards. During parsing,
 * startElement opens a new report at each item and fills its id and image URLs from attributes,
 * and endElement fills text fields from the element's characters; at an item's end the report is
 * copied into the story FeedManager returns for its id, and that story joins the result.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.util.Log;

import com.veltaria.android.cnngo.ireport.model.CnnIReport;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.Data;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the CNN iReport RSS feed.
 */
public class CnnIReportFeedParser implements INewsConverter {

    /**
     * The trailing Z is matched as literal text, not as a zone. The format's zone is set to UTC,
     * so times are read as UTC.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    {
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final String TAG = "CnnIReportFeedParser";

    // elements and attr
    private static final String ITEM_ELEMENT = "item";

    private static final String ENCLOSURE_ELEMENT = "enclosure";
    private static final String THUMBNAIL_URL_ELEMENT = "url";
    
    private static final String TITLE_ELEMENT = "title";
    private static final String AUTHOR_ELEMENT = "author";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String DATE_PUBLISHED_ELEMENT = "date";
    
    private static final String DOCUMENT_ELEMENT = "ireport:document";
    private static final String STORY_ID_ATTR = "id";

    /**
     * The qualified name is matched in startElement, which compares qNames, and the bare local
     * name in endElement, which compares localNames.
     */
    private static final String ASSET_URL_ELEMENT_Q = "ireport:assetUrl";
    private static final String ASSET_URL_ELEMENT = "assetUrl";
    private static final String ASSET_TARGET_ATTR = "target";

    private class Parser extends BaseXMLParser {

        /**
         * Per-parse state: insideItem gates endElement so title, description and similar elements
         * outside an item are ignored, mCurrentEyeReport is the report being filled, and
         * mAssetTarget keeps the latest assetUrl target attribute.
         */
        private boolean insideItem = false;
        private CnnIReport mCurrentEyeReport;
        private List<IListNewsItem> items;
        private String mAssetTarget = null;

        protected Parser() {
            super(TAG, null);
        }

        /**
         * Synchronized on the Parser, so calls on one instance run one at a time. items is
         * replaced on each call; any exception is logged and null is returned instead of a partial
         * list, which convert passes on.
         */
        protected synchronized List<IListNewsItem> parse(InputStream in) {

            items = new ArrayList<IListNewsItem>();

            try {
                mXmlReader.parse(new InputSource(in));
                return items;
            } catch (Exception e) {
                CnnLog.e(tag, "Parse exception: "+ Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        public void endElement(String uri, String localName, String qName, String characters)
                throws SAXException {

            if (insideItem) {

                if (localName.equalsIgnoreCase(TITLE_ELEMENT)) {
                    mCurrentEyeReport.setHeadline(characters);

                } else if (localName.equalsIgnoreCase(DESCRIPTION_ELEMENT)) {
                    mCurrentEyeReport.setBody(characters);

                } else if (localName.equalsIgnoreCase(DATE_PUBLISHED_ELEMENT)) {
                    // An unparseable date is logged and leaves both timestamps unchanged; a parsed
                    // one sets the creation time and, only if no update time exists yet, the
                    // update time too.
                    String date = characters;
                    try {
                        Date dt = mDateFormat.parse(date);
                        mCurrentEyeReport.setCreateTimestamp(dt);
                        if (mCurrentEyeReport.getLastUpdateTimestamp() == null) {
                            // default the last update to the creation date
                            mCurrentEyeReport.setLastUpdateTimestamp(dt);
                        }
                    } catch (ParseException e) {
                        CnnLog.e(tag, "parse exception on date: "+characters);
                    }

                } else if (localName.equalsIgnoreCase(AUTHOR_ELEMENT)) {
                    mCurrentEyeReport.setByline(characters);

                } else if (localName.equalsIgnoreCase(ITEM_ELEMENT)) {
                    insideItem = false;

                    // FeedManager supplies the story object for this id and copy moves the parsed
                    // fields onto it, so the list holds that object rather than the scratch
                    // report.
                    CnnIReport report = (CnnIReport) FeedManager.getStory(
                            mCurrentEyeReport.getUniqueId(), CnnIReport.class);
                    report.copy(mCurrentEyeReport);
                    items.add(report);
                } else if (localName.equalsIgnoreCase(ASSET_URL_ELEMENT)) {
                    if (mAssetTarget == null) {
                        CnnLog.w(tag, "No asset target found");
                    } else {
                        mAssetTarget.equalsIgnoreCase("web");
                    }
                }
            }
        }



        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (qName.equalsIgnoreCase(ITEM_ELEMENT)) {
                mCurrentEyeReport = new CnnIReport();
                insideItem = true;
            } else if (qName.equalsIgnoreCase(ENCLOSURE_ELEMENT)) {
                String enclosedUrl = attributes.getValue(THUMBNAIL_URL_ELEMENT);
                mCurrentEyeReport.setThumbnailImageUrl(enclosedUrl);
                // For a URL ending in "img_t1.jpg", cutting the last six characters leaves "img_",
                // and the hero URL becomes "img_p3.jpg".
                String enclosedBaseUrl = enclosedUrl.substring(0, 
                        enclosedUrl.length()-6); // drop the six-character thumbnail suffix
                mCurrentEyeReport.setHeroImageUrl(enclosedBaseUrl + "p3.jpg");
                
            } else if (qName.equalsIgnoreCase(DOCUMENT_ELEMENT)) {
                // This id is the key used at the item's end to look up the story in FeedManager.
                mCurrentEyeReport.setUniqueId(attributes.getValue(STORY_ID_ATTR));
            } else if (qName.equalsIgnoreCase(ASSET_URL_ELEMENT_Q)) {
                mAssetTarget = attributes.getValue(ASSET_TARGET_ATTR);
            }
        }
    }

    @Override
    public SimpleDateFormat getDateFormat() {
        return mDateFormat;
    }

    /**
     * The finally block closes the stream whether parsing returns a list, returns null or throws.
     */
    @Override
    public List<IListNewsItem> convert(Data data) throws Exception {
        InputStream in = null;
        try {
            Parser p = new Parser();
            in = data.getInputStream();
            return p.parse(in);
        } finally {
            Data.closeStream(in);
        }
    }

    /**
     * Returns an empty base; the thumbnail and hero URLs come whole from each enclosure's url
     * attribute.
     */
    @Override
    public String getImageBaseUrl() {
        return "";
    }

}
