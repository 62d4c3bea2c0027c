/*
 * Turns XML feed responses into bean objects using Android's pull parser: city and section lists,
 * a list of articles and galleries, a paged search result, a splash ad and a floating ad set. Each
 * public method comes in two forms: a byte[] form that wraps the array in a ByteArrayInputStream,
 * and an InputStream form that does the parsing. The byte[] form for the ad list first strips
 * counts blocks. Each InputStream form walks events from START_DOCUMENT to END_DOCUMENT, fills a
 * current bean on start tags and commits it on the matching end tag. The methods share no state,
 * since all parse state lives in locals.
 */
package com.veltaria.android.cnngo.service;

import android.util.Log;
import android.util.Xml;

import com.veltaria.android.cnngo.bean.ADImagesItem;
import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.GalleryItem;
import com.veltaria.android.cnngo.bean.InlineItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SearchResult;
import com.veltaria.android.cnngo.bean.SectionItem;
import com.veltaria.android.cnngo.bean.SplashADItem;
import com.veltaria.android.cnngo.bean.Taxonomy;
import com.veltaria.android.cnngo.exceptiion.NetworkException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static pull parsers for the XML feeds. Each byte[] overload parses the whole array through the
 * matching InputStream overload. Parser and read errors are rethrown as NetworkException.
 */
public class CnngoPullService {

    /**
     * Compared with the text of an item's first type element. Only items whose type equals this or
     * GALLERY are kept, and the value decides how main-image children are read.
     */
    private static final String ARTICLE = "article";
    private static final String GALLERY = "gallery";
    /**
     * Node names are tested with Matcher.find(), so this pattern matches any name that contains
     * mobile_1 anywhere, and the lazy tail matches the empty string and adds nothing. For example,
     * mobile_140x140 contains mobile_1, so it matches this pattern as well as its own exact-name
     * test.
     */
    private static final String MOBILE_PREFIX_1 = "mobile_1(?s).*?";
    private static final String MOBILE_PREFIX_2 = "mobile_2(?s).*?";
    private static final String MOBILE_PREFIX_3 = "mobile_3(?s).*?";  

    public static ArrayList<CityItem> readCityXml(byte[] xml) {
        // A null array throws NullPointerException here, before any parsing starts; otherwise the
        // whole array is parsed.
        InputStream inputStream = new ByteArrayInputStream(xml, 0, xml.length);
        return readCityXml(inputStream);
    }

    // 手机端认知城市接口
    public static ArrayList<CityItem> readCityXml(InputStream inputStream) {
        // getEventType() first reports START_DOCUMENT, so the list is created before any tag is
        // seen, and a document with no item elements returns an empty list rather than null.
        ArrayList<CityItem> itemList = null;
        CityItem item = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName() is null for text and document events; the equals calls below are
                // written constant-first, so those events match nothing and pass through.
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        itemList = new ArrayList<CityItem>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("item".equals(nodeName)) {
                            item = new CityItem();
                        } else if ("city".equals(nodeName)) {
                            // nextText() reads the element's text and leaves the parser on its
                            // END_TAG, which the following next() steps past, so the END_TAG case
                            // never sees city, name or latest. These branches rely on an item
                            // start tag having created item earlier.
                            item.city = parser.nextText();
                        } else if ("name".equals(nodeName)) {
                            item.name = parser.nextText();
                        } else if ("latest".equals(nodeName)) {
                            item.latest = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("item".equals(nodeName)) {
                            // An item is committed only on its closing tag, so a field repeated
                            // inside one item keeps the last value read.
                            itemList.add(item);
                            item = null;
                        }
                        break;
                }
                try {
                    // next() is wrapped on its own so that its failures are converted the same way
                    // as those from setInput, getEventType and nextText.
                    eventType = parser.next();
                }
                catch (XmlPullParserException e) {
                    // The methods declare no throws clause, so NetworkException must be unchecked;
                    // callers receive it in place of the parser's checked exceptions.
                    throw new NetworkException(e);
                }
                catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
        }
        catch (XmlPullParserException e) {
            throw new NetworkException(e);
        }
        catch (IOException e) {
            throw new NetworkException(e);
        }
        // Reached only when parsing completes, because an exception thrown above leaves this
        // method before closing. A failure while closing is printed and the parsed list is still
        // returned.
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    public static ArrayList<SectionItem> readSectionXml(byte[] xml) {
        InputStream inputStream = new ByteArrayInputStream(xml, 0, xml.length);
        return readSectionXml(inputStream);
    }

    // 手机端认知版块接口
    public static ArrayList<SectionItem> readSectionXml(InputStream inputStream) {
        // Follows the same scheme as readCityXml, with section in place of city: the list exists
        // from START_DOCUMENT on, and an item is appended when its item end tag arrives.
        ArrayList<SectionItem> itemList = null;
        SectionItem item = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        itemList = new ArrayList<SectionItem>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("item".equals(nodeName)) {
                            item = new SectionItem();
                        } else if ("section".equals(nodeName)) {
                            item.section = parser.nextText();
                        } else if ("name".equals(nodeName)) {
                            item.name = parser.nextText();
                        } else if ("latest".equals(nodeName)) {
                            item.latest = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("item".equals(nodeName)) {
                            itemList.add(item);
                            item = null;
                        }
                        break;
                }
                try {
                    eventType = parser.next();
                }
                catch (XmlPullParserException e) {
                    throw new NetworkException(e);
                }
                catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
        }
        catch (XmlPullParserException e) {
            throw new NetworkException(e);
        }
        catch (IOException e) {
            throw new NetworkException(e);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    /** 手机端最新资讯接口 */
    public static ArrayList<Item> readLatestXml(byte[] xml) {
        InputStream inputStream = new ByteArrayInputStream(xml, 0, xml.length);
        return readLatestXml(inputStream);
    }

    public static ArrayList<Item> readLatestXml(InputStream inputStream) {
        // Created up front, so a feed with no entries yields an empty list rather than null.
        ArrayList<Item> itemList = new ArrayList<Item>();
        Item item = null;
        GalleryItem galleryItem = null;
        InlineItem inlineItem = null;
        // Holds the current item's first type text. It controls how main-image children are read
        // and is reset to null when the item closes.
        String type = null;
        // These flags belong to one entry and are all cleared at its end tag. getSPath and getType
        // make only the first mobile_140x140 and type count, getTitle separates the item title
        // from later titles, getBPath marks being inside a main image, getTaxonomy stops after the
        // first taxonomy type, and the two inline flags track an inline_image block.
        boolean getSPath = false;
        boolean getTitle = false;
        boolean getType = false;
        // A value of 2 means inside authors_reference, where the next title is the author's name.
        // A value of 1 means inside a preview image, where titles are ignored. A value of 0 means
        // neither.
        int getAuthor = 0; // 0:init; 1:preview; 2:author;
        boolean getBPath = false;
        boolean getTaxonomy = false;
        boolean inlineMobileFlag = false;
        boolean inlineImageFlag = false;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                // Depth counts the root as 1. Feed entries sit at 2, their direct children at 3,
                // inline and gallery image items at 4, and gallery entry fields at 6. On END_TAG
                // the parser reports the same depth as the matching start tag, which lets the end
                // branches reuse these numbers.
                int depth = parser.getDepth();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:

                        // Only an item directly under the root starts a feed entry; deeper item
                        // elements fall through to the gallery, taxonomy and inline branches
                        // below. Branch order matters because the first matching condition wins.
                        if ("item".equals(nodeName) && depth == 2) {
                            item = new Item();
                            Log.d("CNNGo", "depth = " + parser.getDepth());
                        } else if ("nid".equals(nodeName)) {
                            // Matched at any depth, so a nid anywhere inside the entry overwrites
                            // the previous one. Non-numeric text throws NumberFormatException,
                            // which is not converted to NetworkException.
                            item.nid = Integer.parseInt(parser.nextText());
                            Log.d("CNNGo", "nid = " + item.nid);
                        } else if ("title".equals(nodeName)) {
                            // Trace: the first title sets item.title. A title inside
                            // authors_reference (getAuthor 2) becomes the author and clears the
                            // state, so only the first author title is kept. Titles anywhere else,
                            // such as inside a preview image (getAuthor 1), are skipped without
                            // reading their text.
                            if (getTitle) {
                                if (getAuthor == 2)
                                {
                                	item.author = parser.nextText();
                                	getAuthor = 0;//将0,1,2标志位重置为0
                                }
                            } else {
                                item.title = parser.nextText();
                                getTitle = true;
                            }
                        } else if ("type".equals(nodeName) && !getType) {
                            // Only the first type element counts; a later one fails this test and
                            // falls through to the branches below.
                            type = parser.nextText();
                            item.type = type;
                            getType = true;
                        } else if ("body".equals(nodeName)) {
                            item.body = parser.nextText();
                        } else if ("path".equals(nodeName)) {
                            item.url = parser.nextText();
                        } else if ("created".equals(nodeName)) {
                            // created and changed are parsed as int and, like nid, throw
                            // NumberFormatException on empty or non-numeric text.
                            item.created = Integer.parseInt(parser.nextText());
                        } else if ("changed".equals(nodeName)) {
                            item.changed = Integer.parseInt(parser.nextText());
                        } else if ("article_sub_head".equals(nodeName) || "gallery_sub_head".equals(nodeName)) {
                            item.subHead = parser.nextText();
                        } else if ("authors_reference".equals(nodeName)) {
                            // The authors_reference and preview-image tags only set the state that
                            // the title branch reads. No text is consumed, so their END_TAG events
                            // do reach the switch and reset that state.
                            getAuthor = 2;
                        } else if ("article_preview_image".equals(nodeName) || "gallery_preview_image".equals(nodeName)) {
                            getAuthor = 1;
                        } else if ("mobile_140x140".equals(nodeName) && !getSPath) {
                            // The first mobile_140x140 anywhere in the entry becomes the small
                            // image path, and later ones are ignored.
                            item.sPath = parser.nextText();
                            getSPath = true;
                        } else if ("article_main_image".equals(nodeName) || "gallery_main_image".equals(nodeName)) {
                            // Opens the main-image block. Until its end tag, the getBPath branch
                            // below takes every tag not matched earlier, so the taxonomy and
                            // inline branches cannot fire inside it.
                            getBPath = true;
                        } else if ("attrib".equals(nodeName) && getBPath && type.equals(ARTICLE) && item.attrib == null) {
                            // Applies only to articles and only to the first attrib inside the
                            // main image. The test calls equals on type, so the type element must
                            // come before the main image. Gallery attribs fail the ARTICLE test
                            // and fall through to the gallery branch.
                            item.attrib = parser.nextText();
                        } else if (getBPath && type != null) {
                            if (type.equals(ARTICLE)) {
                                // Every node name containing mobile_3 inside an article's main
                                // image overwrites bPath, so the last such node wins.
                                if (Pattern.compile(MOBILE_PREFIX_3).matcher(nodeName).find()) {
                                    item.bPath = parser.nextText();
                                }
                            } else if (type.equals(GALLERY)) {
                                if ("item".equals(nodeName) && depth == 4) {
                                    // Each gallery entry is an item at depth 4 inside the main
                                    // image, and its description, attrib and image names are read
                                    // at depth 6. A new entry replaces any entry that was not yet
                                    // committed.
                                    galleryItem = new GalleryItem();
                                } else if ("description".equals(nodeName) && depth == 6) {
                                    galleryItem.description = parser.nextText();
                                } else if ("attrib".equals(nodeName) && depth == 6) {
                                    galleryItem.attrib = parser.nextText();
                                } else {
                                    if (Pattern.compile(MOBILE_PREFIX_3).matcher(nodeName).find() && depth == 6) {
                                        // For gallery entries, the first mobile_3 name and the
                                        // first mobile_1 name win. The null checks skip later ones
                                        // without reading their text.
                                        if (galleryItem.bPath == null) {
                                            galleryItem.bPath = parser.nextText();
                                        }
                                    } else if (Pattern.compile(MOBILE_PREFIX_1).matcher(nodeName).find() && depth == 6) {
                                        if (galleryItem.sPath == null) {
                                            galleryItem.sPath = parser.nextText();
                                        }
                                    }
                                }
                            }
                        } else if ("taxonomy".equals(nodeName) && !getTaxonomy) {
                            // A fresh Taxonomy is created for each taxonomy tag until a type name
                            // is found. A city at depth 6 and an item at depth 7 fill it, and that
                            // first item sets getTaxonomy, which ends all taxonomy handling for
                            // this entry.
                            item.taxonomy = new Taxonomy();
                        } else if ("city".equals(nodeName) && depth == 6 && !getTaxonomy) {
                            item.taxonomy.cityName = parser.nextText();
                        } else if ("item".equals(nodeName) && depth == 7 && !getTaxonomy) {
                            item.taxonomy.typeName = parser.nextText();
                            getTaxonomy = true;
                        } else if ("inline_image".equals(nodeName) && depth == 3) {
                            // An inline_image that is a direct child of the entry opens an inline
                            // block. Each item at depth 4 within it starts one InlineItem and
                            // enables reading its image paths.
                            inlineImageFlag = true;
                        } else if (inlineImageFlag && "item".equals(nodeName) && depth == 4) {
                            inlineMobileFlag = true;
                            inlineItem = new InlineItem();
                        } else if (inlineImageFlag && "fid".equals(nodeName)) {
                            // fid and filename are matched at any depth while the block is open,
                            // so they rely on an inline item having been started.
                            inlineItem.fid = parser.nextText();
                        } else if (inlineImageFlag && "filename".equals(nodeName)) {
                            inlineItem.filename = parser.nextText();
                        } else if (inlineImageFlag && inlineMobileFlag && Pattern.compile(MOBILE_PREFIX_1).matcher(nodeName).find()) {
                            // The mobile_1 test is tried first, so a name containing mobile_1
                            // fills path. A name containing mobile_3 or mobile_2 fills bigPath and
                            // then turns off further path reads for this inline item.
                            inlineItem.path = parser.nextText();
                        } else if (inlineImageFlag && inlineMobileFlag && (Pattern.compile(MOBILE_PREFIX_3).matcher(nodeName).find()
                        		|| Pattern.compile(MOBILE_PREFIX_2).matcher(nodeName).find())) {
                            inlineItem.bigPath = parser.nextText();
                            inlineMobileFlag = false;
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        // Only elements not read with nextText() produce END_TAG events here, and
                        // these close the state opened by the matching start branches.
                        if ("article_preview_image".equals(nodeName) || "gallery_preview_image".equals(nodeName)) {
                            // The reset applies only while the state still belongs to this kind of
                            // element, so closing a preview image does not cancel a pending
                            // author.
                            if (getAuthor == 1)
                            {
                            	getAuthor = 0;//将0,1,2标志位重置为0
                            }
                        } else if ("authors_reference".equals(nodeName)) {
                            if (getAuthor == 2)
                            {
                            	getAuthor = 0;//将0,1,2标志位重置为0
                            }
                        } else if ("article_main_image".equals(nodeName) || "gallery_main_image".equals(nodeName)) {
                            // Leaving the main image hands later tags back to the taxonomy and
                            // inline branches.
                            getBPath = false;
                        } else if ("item".equals(nodeName) && depth == 2) {
                            // Only articles and galleries are kept, and other types are dropped.
                            // An entry with no type element reaches equals on a null type here and
                            // throws NullPointerException.
                            if (item.type.equals(ARTICLE) || item.type.equals(GALLERY)) {
                                itemList.add(item);
                            }
                            item = null;
                            // Resetting every flag here separates one feed entry from the next. A
                            // flag left set would make the next entry skip its title, type, small
                            // image or taxonomy.
                            getTitle = false;
                            getSPath = false;
                            getType = false;
                            getTaxonomy = false;
                            getAuthor = 0;
                            getBPath = false;
                            inlineImageFlag = false;
                            inlineMobileFlag = false;
                            type = null;
                        } else if ((inlineImageFlag) && "inline_image".equals(nodeName) && depth == 3) {
                            // Closing the inline block stops the fid, filename and path reads,
                            // which otherwise match at any depth.
                            inlineImageFlag = false;
                            inlineMobileFlag = false;
                        } else if (inlineImageFlag && "item".equals(nodeName) && depth == 4) {
                            // An inline item is appended to the entry only when isNotNull()
                            // reports true; otherwise it is discarded.
                            if (inlineItem != null && inlineItem.isNotNull()) {
                                item.inlineItemList.add(inlineItem);
                            }
                            inlineItem = null;
                        } else if (getBPath && "item".equals(nodeName) && depth == 4) {
                            // A gallery entry is appended only when Item supplies a galleryItem
                            // list and an entry was actually started.
                            if (item.galleryItem != null && galleryItem != null) {
                                item.galleryItem.add(galleryItem);
                            }
                            galleryItem = null;
                        }
                        break;
                }
                try {
                    eventType = parser.next();
                }
                catch (XmlPullParserException e) {
                    throw new NetworkException(e);
                }
                catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
        }
        catch (XmlPullParserException e) {
            throw new NetworkException(e);
        }
        catch (IOException e) {
            throw new NetworkException(e);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return itemList;
    }

    public static SearchResult readSearchListXml(byte[] xml) {
        InputStream inputStream = new ByteArrayInputStream(xml, 0, xml.length);
        return readSearchListXml(inputStream);
    }

    public static SearchResult readSearchListXml(InputStream inputStream) {
        // Unlike readLatestXml, this returns a wrapper that carries paging totals. Its itemList is
        // created only when an items element appears at depth 2, and the entry end branch appends
        // to that list.
        SearchResult searchResult = new SearchResult();
        Item item = null;
        GalleryItem galleryItem = null;
        InlineItem inlineItem = null;
        String type = null;
        boolean getSPath = false;
        boolean getTitle = false;
        boolean getType = false;
        int getAuthor = 0; // 0:init; 1:preview; 2:author;
        boolean getBPath = false;
        boolean getTaxonomy = false;
        boolean inlineMobileFlag = false;
        boolean inlineImageFlag = false;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                // Every depth is one level deeper than in readLatestXml because entries sit under
                // root, then items, then item. So entries are at 3, inline and gallery items at 5,
                // gallery fields at 7, the taxonomy city at 7 and its item at 8.
                int depth = parser.getDepth();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("total".equals(nodeName)) {
                            // total and page_size are matched at any depth and parsed as int, and
                            // later occurrences overwrite earlier ones.
                            searchResult.total = Integer.parseInt(parser.nextText());
                        } else if ("page_size".equals(nodeName)) {
                            searchResult.pageSize = Integer.parseInt(parser.nextText());
                        } else if ("items".equals(nodeName) && depth == 2) {
                            searchResult.itemList = new ArrayList<Item>();
                        } else if ("item".equals(nodeName) && depth == 3) {
                            // Apart from the depths, the per-entry rules match readLatestXml: the
                            // first title, first type and first small image count, the last
                            // mobile_3 name sets an article's image, and the first of each name
                            // sets a gallery entry's images.
                            item = new Item();
                            Log.d("CNNGo", "depth = " + parser.getDepth());
                        } else if ("nid".equals(nodeName)) {
                            item.nid = Integer.parseInt(parser.nextText());
                            Log.d("CNNGo", "nid = " + item.nid);
                        } else if ("title".equals(nodeName)) {
                            if (getTitle) {
                                if (getAuthor == 2)
                                {
                                	item.author = parser.nextText();
                                	getAuthor = 0;//将0,1,2标志位重置为0
                                }
                            } else {
                                item.title = parser.nextText();
                                getTitle = true;
                            }
                        } else if ("type".equals(nodeName) && !getType) {
                            type = parser.nextText();
                            item.type = type;
                            getType = true;
                        } else if ("body".equals(nodeName)) {
                            item.body = parser.nextText();
                        } else if ("path".equals(nodeName)) {
                            item.url = parser.nextText();
                        } else if ("created".equals(nodeName)) {
                            item.created = Integer.parseInt(parser.nextText());
                        } else if ("changed".equals(nodeName)) {
                            item.changed = Integer.parseInt(parser.nextText());
                        } else if ("article_sub_head".equals(nodeName) || "gallery_sub_head".equals(nodeName)) {
                            item.subHead = parser.nextText();
                        } else if ("authors_reference".equals(nodeName)) {
                            getAuthor = 2;
                        } else if ("article_preview_image".equals(nodeName) || "gallery_preview_image".equals(nodeName)) {
                            getAuthor = 1;
                        } else if ("mobile_140x140".equals(nodeName) && !getSPath) {
                            item.sPath = parser.nextText();
                            getSPath = true;
                        } else if ("article_main_image".equals(nodeName) || "gallery_main_image".equals(nodeName)) {
                            getBPath = true;
                        } else if ("attrib".equals(nodeName) && getBPath && type.equals(ARTICLE) && item.attrib == null) {
                            item.attrib = parser.nextText();
                        } else if (getBPath && type != null) {
                            // Reads item.type where readLatestXml reads type; both hold the same
                            // text here because they are set together.
                            if (item.type.equals(ARTICLE)) {
                                if (Pattern.compile(MOBILE_PREFIX_3).matcher(nodeName).find()) {
                                    item.bPath = parser.nextText();
                                }
                            } else if (type.equals(GALLERY)) {
                                if ("item".equals(nodeName) && depth == 5) {
                                    // Gallery entries are items at depth 5 inside the main image,
                                    // and their fields are read at depth 7.
                                    galleryItem = new GalleryItem();
                                } else if ("description".equals(nodeName) && depth == 7) {
                                    galleryItem.description = parser.nextText();
                                } else if ("attrib".equals(nodeName) && depth == 7) {
                                    galleryItem.attrib = parser.nextText();
                                } else {
                                    if (Pattern.compile(MOBILE_PREFIX_3).matcher(nodeName).find() && depth == 7) {
                                        if (galleryItem.bPath == null) {
                                            galleryItem.bPath = parser.nextText();
                                        }
                                    } else if (Pattern.compile(MOBILE_PREFIX_1).matcher(nodeName).find() && depth == 7) {
                                        if (galleryItem.sPath == null) {
                                            galleryItem.sPath = parser.nextText();
                                        }
                                    }
                                }
                            }
                        } else if ("taxonomy".equals(nodeName) && !getTaxonomy) {
                            item.taxonomy = new Taxonomy();
                        } else if ("city".equals(nodeName) && depth == 7 && !getTaxonomy) {
                            item.taxonomy.cityName = parser.nextText();
                        } else if ("item".equals(nodeName) && depth == 8 && !getTaxonomy) {
                            item.taxonomy.typeName = parser.nextText();
                            getTaxonomy = true;
                        } else if ("inline_image".equals(nodeName) && depth == 4) {
                            inlineImageFlag = true;
                        } else if (inlineImageFlag && "item".equals(nodeName) && depth == 5) {
                            inlineMobileFlag = true;
                            inlineItem = new InlineItem();
                        } else if (inlineImageFlag && "fid".equals(nodeName)) {
                            inlineItem.fid = parser.nextText();
                        } else if (inlineImageFlag && "filename".equals(nodeName)) {
                            inlineItem.filename = parser.nextText();
                        } else if (inlineImageFlag && inlineMobileFlag && Pattern.compile(MOBILE_PREFIX_1).matcher(nodeName).find()) {
                            inlineItem.path = parser.nextText();
                        } else if (inlineImageFlag && inlineMobileFlag && (Pattern.compile(MOBILE_PREFIX_3).matcher(nodeName).find() ||
                        		Pattern.compile(MOBILE_PREFIX_2).matcher(nodeName).find())) {
                            inlineItem.bigPath = parser.nextText();
                            inlineMobileFlag = false;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("article_preview_image".equals(nodeName) || "gallery_preview_image".equals(nodeName)) {
                            if (getAuthor == 1)
                            {
                            	getAuthor = 0;//将0,1,2标志位重置为0
                            }
                        } else if ("authors_reference".equals(nodeName)) {
                            if (getAuthor == 2)
                            {
                            	getAuthor = 0;//将0,1,2标志位重置为0
                            }
                        } else if ("article_main_image".equals(nodeName) || "gallery_main_image".equals(nodeName)) {
                            getBPath = false;
                        } else if ("item".equals(nodeName) && depth == 3) {
                            if (item.type.equals(ARTICLE) || item.type.equals(GALLERY)) {
                                // Appends to the list created by the items start tag.
                                searchResult.itemList.add(item);
                            }
                            item = null;
                            getTitle = false;
                            getSPath = false;
                            getType = false;
                            getTaxonomy = false;
                            getAuthor = 0;
                            getBPath = false;
                            inlineImageFlag = false;
                            inlineMobileFlag = false;
                            type = null;
                        } else if ((inlineImageFlag) && "inline_image".equals(nodeName) && depth == 4) {
                            inlineImageFlag = false;
                            inlineMobileFlag = false;
                        } else if (inlineImageFlag && "item".equals(nodeName) && depth == 5) {
                            if (inlineItem != null && inlineItem.isNotNull()) {
                                item.inlineItemList.add(inlineItem);
                            }
                            inlineItem = null;
                        } else if (getBPath && "item".equals(nodeName) && depth == 5) {
                            if (item.galleryItem != null && galleryItem != null) {
                                item.galleryItem.add(galleryItem);
                            }
                            galleryItem = null;
                        }
                        break;
                }
                try {
                    eventType = parser.next();
                }
                catch (XmlPullParserException e) {
                    throw new NetworkException(e);
                }
                catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
        }
        catch (XmlPullParserException e) {
            throw new NetworkException(e);
        }
        catch (IOException e) {
            throw new NetworkException(e);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return searchResult;
    }

    /** 开机闪屏广告接口 */
    public static SplashADItem readSplashADXml(byte[] xml) {
        InputStream inputStream = new ByteArrayInputStream(xml, 0, xml.length);
        return readSplashADXml(inputStream);
    }

    /** 开机闪屏广告接口 */
    public static SplashADItem readSplashADXml(InputStream inputStream) {
        // START_DOCUMENT is always the first event, so the result is created there and is non-null
        // even when no ad_image appears.
        SplashADItem splashAD = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        splashAD = new SplashADItem();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("ad_image".equals(nodeName)) {
                            // Attributes are read by position, not by name, so the feed must list
                            // type, width, height and path in that order. Fewer than four
                            // attributes makes getAttributeValue throw IndexOutOfBoundsException.
                            // A later ad_image overwrites an earlier one.
                            splashAD.type = parser.getAttributeValue(0);
                            splashAD.width = parser.getAttributeValue(1);
                            splashAD.height = parser.getAttributeValue(2);
                            splashAD.path = parser.getAttributeValue(3);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                try {
                    eventType = parser.next();
                }
                catch (XmlPullParserException e) {
                    throw new NetworkException(e);
                }
                catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
        }
        catch (XmlPullParserException e) {
            // Only parser exceptions are converted here: this method calls no nextText(), and
            // IOException from next() is handled inside the loop.
            throw new NetworkException(e);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return splashAD;
    }

    /** 手机端页面浮框广告接口 */
    public static ADItem readADListXml(byte[] xml) {
        // <counts> 节点在解析前去掉
        Pattern pat = Pattern.compile("<counts>(?s).*?</counts>");
        // Decodes with the platform default charset (UTF-8 on Android) and removes every counts
        // element along with its content. The lazy match with DOTALL stops at the nearest closing
        // tag and spans line breaks; for example, <a><counts>3\n4</counts><b/></a> becomes
        // <a><b/></a>.
        Matcher m = pat.matcher(new String(xml));
        String after = m.replaceAll("");
        // Re-encoded with the default charset before the stream overload parses it as UTF-8.
        byte[] newxml = after.getBytes();
        InputStream inputStream = new ByteArrayInputStream(newxml, 0, newxml.length);
        return readADListXml(inputStream);
    }

    /** 手机端页面浮框广告接口 */
    public static ADItem readADListXml(InputStream inputStream) {
        // Stays null unless a request_response element is found. That element must come before
        // FlightID and ad_image, whose branches write into it.
        ADItem adItem = null;
        ADImagesItem adImagesItem = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    // No START_DOCUMENT case is needed because the result is created by a tag.
                    case XmlPullParser.START_TAG:

                        if ("request_response".equals(nodeName)) {
                            adItem = new ADItem();
                        } else if ("FlightID".equals(nodeName)) {
                            // The first attribute of FlightID is stored whatever its name, and a
                            // later FlightID overwrites it.
                            adItem.FlightID = parser.getAttributeValue(0);
                        } else if ("ad_image".equals(nodeName)) {
                            adImagesItem = new ADImagesItem();
                            // Seven attributes are read by position, so their order in the feed
                            // decides which field gets which value. Fewer than seven attributes
                            // throws on the first missing index.
                            adImagesItem.size = parser.getAttributeValue(0);
                            adImagesItem.type = parser.getAttributeValue(1);
                            adImagesItem.width = parser.getAttributeValue(2);
                            adImagesItem.height = parser.getAttributeValue(3);
                            adImagesItem.path = parser.getAttributeValue(4);
                            adImagesItem.expanded = parser.getAttributeValue(5);
                            adImagesItem.click = parser.getAttributeValue(6);
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        if ("ad_image".equals(nodeName)) {
                            // Each ad_image is added on its end tag, relying on ADItem to supply
                            // ad_images. No nextText() is called for this element, so its end tag
                            // always reaches this switch; a self-closing tag is reported as both a
                            // start and an end event.
                            adItem.ad_images.add(adImagesItem);
                            adImagesItem = null;
                        }
                        break;
                }
                try {
                    eventType = parser.next();
                }
                catch (XmlPullParserException e) {
                    throw new NetworkException(e);
                }
                catch (IOException e) {
                    throw new NetworkException(e);
                }
            }
        }
        catch (XmlPullParserException e) {
            throw new NetworkException(e);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns null when the feed has no request_response element.
        return adItem;
    }
}
