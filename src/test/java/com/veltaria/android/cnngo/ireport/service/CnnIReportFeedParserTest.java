/*
 * Passes small RSS strings, wrapped in a Data object, to the iReport feed parser and checks the
 * CnnIReport items it returns. One test covers every field of a full item plus a minimal second
 * item. The other shows that XML which stops partway gives null rather than a list.
 */
package com.veltaria.android.cnngo.ireport.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanvenix.http.Data;
import com.valdano.android.model.IListNewsItem;
import com.veltaria.android.cnngo.ireport.model.CnnIReport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CnnIReportFeedParserTest {

    private static List<IListNewsItem> parse(String xml) throws Exception {
        // Wraps the XML as feed Data with an RSS content type and UTF-8, which is the form
        // convert() takes.
        return new CnnIReportFeedParser().convert(new Data("feed", xml, "application/rss+xml", "UTF-8"));
    }

    @Test
    public void readsTheItemsOfTheIReportRss() throws Exception {
        List<IListNewsItem> items = parse("<?xml version=\"1.0\"?>"
                + "<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:ireport=\"http://ireport.com/home/rss\">"
                + "<channel><title>Featured</title>"
                + "<item><title> Flood in the valley </title><description>&lt;p&gt;Water&lt;/p&gt;</description>"
                + "<author>jane</author><dc:date>2012-03-04T05:06:07Z</dc:date>"
                + "<enclosure url=\"http://cdn.example/ir/abc_th.jpg\"/><ireport:document id=\"DOC-7\"/></item>"
                + "<item><title>Second</title><ireport:document id=\"DOC-8\"/></item>"
                + "</channel></rss>");

        assertEquals(2, items.size());
        CnnIReport first = (CnnIReport) items.get(0);
        assertEquals("DOC-7", first.getUniqueId());
        // Spaces around the title are trimmed.
        assertEquals("Flood in the valley", first.getHeadline());
        // The escaped HTML in the description is unescaped into the body.
        assertEquals("<p>Water</p>", first.getBody());
        // The author gets a "Submitted by: " prefix.
        assertEquals("Submitted by: jane", first.getByline());
        assertNotNull(first.getCreateTimestamp());
        assertEquals("http://cdn.example/ir/abc_th.jpg", first.getThumbnailImageUrl());
        // The hero URL is the thumbnail URL with _th swapped for _p3, so abc_th.jpg becomes
        // abc_p3.jpg.
        assertEquals("http://cdn.example/ir/abc_p3.jpg", first.getHeroImageUrl());
        // An item with only a title and a document id still parses, with that id as its unique id.
        assertEquals("DOC-8", ((CnnIReport) items.get(1)).getUniqueId());
    }

    @Test
    public void aBrokenFeedGivesNoList() throws Exception {
        // A document that stops partway gives null, not an empty list.
        assertNull(parse("<rss><channel><item><title>cut off"));
    }
}
