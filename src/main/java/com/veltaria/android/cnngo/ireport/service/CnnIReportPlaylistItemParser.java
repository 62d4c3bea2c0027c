package com.veltaria.android.cnngo.ireport.service;

import android.util.Log;

import com.veltaria.android.cnngo.ireport.model.CnnIReportMediaType;
import com.veltaria.android.cnngo.ireport.model.CnnIReportPlaylistItem;
import com.lanvenix.http.Data;
import com.lanvenix.http.IDataConverter;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CnnIReportPlaylistItemParser implements IDataConverter<CnnIReportPlaylistItem> {
	private static final String TAG = "CnnIReportPlaylistItemParser";

	public static final CnnIReportPlaylistItemParser instance = new CnnIReportPlaylistItemParser();

	@Override
	public CnnIReportPlaylistItem convert(Data data) throws Exception {
		InputStream in = null;
		try {
			CnnIReportPlaylistItemParser.Parser p = new CnnIReportPlaylistItemParser.Parser();
			in = data.getInputStream();
			return p.parse(in);
		} finally {
			Data.closeStream(in);
		}
	}

	private static class Parser extends BaseXMLParser {
		private CnnIReportPlaylistItem result;
		private boolean insideVideo = false;
		private String playlistItemId = "";
		private String bitrate = "";
		private String webType = "";
		private String imageName = "";
		private boolean hasSlate = false;

		protected Parser() {
			super(TAG, null);
		}

		protected synchronized CnnIReportPlaylistItem parse(InputStream in) {
			CnnIReportPlaylistItem result = null;
			try {
				mXmlReader.parse(new InputSource(in));
				if (hasSlate) { // only return non-slate items
					Log.d(TAG, "Slate ad exists for iReportPlaylistItem " + playlistItemId);
					result = null;
				} else {
					result = this.result;
				}
			} catch (Exception e) {
				CnnLog.e(tag, "Parse exception: " + Log.getStackTraceString(e));
				result = null;
			}

			return result;
		}

		@Override
		public void endElement(String uri, String localName, String qName, String characters) throws SAXException {
			if (insideVideo) {
				if (localName.equalsIgnoreCase("file")) {
					if ("low".equalsIgnoreCase(bitrate) && "web".equalsIgnoreCase(webType)) {
						result.setLowBitrateFileUrlString(characters);
					} else if ("high".equalsIgnoreCase(bitrate) && "web".equalsIgnoreCase(webType)) {
						result.setHighBitrateFileUrlString(characters);
					} else if ("web2".equalsIgnoreCase(webType)) {
						result.setWeb2FileUrlString(characters);
					}
					bitrate = "";
					webType = "";
				}

				if (localName.equalsIgnoreCase("image")) {
					if (imageName.equalsIgnoreCase("lg")) {
						result.setVideoLargeImageUrlString(characters);
					}
					imageName = "";
				}

				if (localName.equalsIgnoreCase("contentType")) {
					if (characters.equalsIgnoreCase("video")) {
						result.setMediaType(CnnIReportMediaType.VIDEO);
					} else {
						result.setMediaType(CnnIReportMediaType.IMAGE);
					}
				}

				if (localName.equalsIgnoreCase("slate")) {
					hasSlate = true;
				}
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (qName.equalsIgnoreCase("video")) {
				result = new CnnIReportPlaylistItem();
				playlistItemId = attributes.getValue("id");
				insideVideo = true;
			} else if (qName.equalsIgnoreCase("file")) {
				bitrate = attributes.getValue("bitrate");
				webType = attributes.getValue("type");
			} else if (qName.equalsIgnoreCase("image")) {
				imageName = attributes.getValue("name");
			}
		}
	}
}
