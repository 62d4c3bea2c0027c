package com.veltaria.android.cnngo.ireport.service;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ground work for the SAX parsers of the iReport feeds. Subclasses parse through mXmlReader, which
 * reports both local names and prefixed qualified names, and get each element's text, trimmed, in
 * the four-argument endElement.
 */
public abstract class BaseXMLParser extends DefaultHandler {

    protected String tag;
    protected XMLReader mXmlReader;

    private final StringBuilder mCharacters = new StringBuilder();

    /**
     * @param tag log tag of the subclass
     * @param xmlReader the reader to parse with; null builds a namespace-aware one
     */
    protected BaseXMLParser(String tag, XMLReader xmlReader) {
        this.tag = tag;
        try {
            if (xmlReader == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xmlReader = factory.newSAXParser().getXMLReader();
                xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
                xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to create an XML reader", e);
        }
        mXmlReader = xmlReader;
        mXmlReader.setContentHandler(this);
        mXmlReader.setErrorHandler(this);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        mCharacters.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mCharacters.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        endElement(uri, localName, qName, mCharacters.toString().trim());
        mCharacters.setLength(0);
    }

    /**
     * Called at each end tag with the text read since the last start or end tag.
     */
    public abstract void endElement(String uri, String localName, String qName, String characters)
            throws SAXException;
}
