/*
 * Turns the ad server's XML stream into an AdData in one forward pass of a pull parser, filling in
 * images and rich media as their start tags appear. convert owns the stream: it opens it from the
 * Data, picks the charset and closes it however read ends.
 */
package com.valdano.ad.data;

import android.util.Xml;

import com.lanvenix.http.Data;
import com.lanvenix.http.IDataConverter;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the ad server's answer:
 * <pre>
 * &lt;request_response&gt;
 *   &lt;FlightID x="..."/&gt;
 *   &lt;ad_image size="XX-Large" type="image" width="300" height="50" path="image URL" expanded="expanded image URL"
 *       click="landing URL or tel:" external_browser="true|false"&gt;
 *     &lt;counts&gt;&lt;ImpDE&gt;URL&lt;/ImpDE&gt;&lt;third_party&gt;URL&lt;/third_party&gt;
 *       &lt;expand_impression&gt;URL&lt;/expand_impression&gt;&lt;expand_third_party&gt;URL&lt;/expand_third_party&gt;&lt;/counts&gt;
 *   &lt;/ad_image&gt;
 *   &lt;rich_media&gt;HTML&lt;/rich_media&gt;
 * &lt;/request_response&gt;
 * </pre>
 * Attributes are read by name; an empty one counts as absent. Without request_response the result
 * is null.
 */
public class AdDataConverter implements IDataConverter<AdData> {

	/**
	 * One shared instance serves every caller; the parse state lives only in read's locals.
	 */
	public static final IDataConverter<AdData> CONVERTER = new AdDataConverter();

	private AdDataConverter() {
	}

	@Override
	public AdData convert(Data data) throws Exception {
		String encoding = data.getEncoding();
		InputStream in = null;
		try {
			in = data.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// Falls back to UTF-8 only when Data reports no encoding.
			parser.setInput(in, encoding == null ? "UTF-8" : encoding);
			return read(parser);
		} finally {
			// Runs on success and on a parse exception alike, so the stream is closed before the
			// exception propagates.
			Data.closeStream(in);
		}
	}

	private static AdData read(XmlPullParser parser) throws Exception {
		AdData adData = null;
		AdImageData image = null;
		// Everything before request_response is skipped; a second request_response starts a fresh
		// AdData and drops what the first one gathered.
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (eventType != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("request_response".equals(name)) {
				adData = new AdData();
			} else if (adData == null) {
				continue;
			} else if ("ad_image".equals(name)) {
				image = new AdImageData();
				image.sizeName = attribute(parser, "size");
				image.path = attribute(parser, "path");
				image.expandUrl = attribute(parser, "expanded");
				image.clickUrl = attribute(parser, "click");
				image.useExternalBrowserIndicator = "true".equals(attribute(parser, "external_browser"));
				// Images are keyed by size name: two ad_image elements of the same size keep only
				// the later one, and one without a size goes under the null key.
				adData.getAdImageDataMap().put(image.sizeName, image);
			} else if ("rich_media".equals(name)) {
				adData.richMedia = parser.nextText();
			} else if (image != null) {
				if ("ImpDE".equals(name)) {
					image.impDE_ImpressionTracker = parser.nextText().trim();
				} else if ("third_party".equals(name)) {
					image.thirdPartyImpressionTracker = parser.nextText().trim();
				} else if ("expand_impression".equals(name)) {
					image.expandImpressionUrl = parser.nextText().trim();
				} else if ("expand_third_party".equals(name)) {
					image.expandThirdPartyImpresssionUrl = parser.nextText().trim();
				}
			}
		}
		return adData;
	}

	private static String attribute(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null || value.length() == 0 ? null : value;
	}
}
