package com.lanmetro.common.library.parser;

import com.lanmetro.debugtools.DebugLog;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an XML document with SAX and hands each element to a {@link QCL_BaseSaxXMLParser}. The
 * document is read in the constructor; a malformed document is logged, and whatever was read
 * before the error stays in the handler.
 */
public class QCL_SaxXMLParser {
    private static final String TAG = "QCL_SaxXMLParser - ";

    private final QCL_BaseSaxXMLParser mParser;

    public QCL_SaxXMLParser(String xml, QCL_BaseSaxXMLParser parser) {
        mParser = parser;
        if (xml == null || parser == null) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware, so that handlers get the element's local name.
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(xml)), new Handler());
        } catch (Exception e) {
            DebugLog.log(TAG + "parse failed: " + e);
        }
    }

    /**
     * Returns the handler given to the constructor, filled by the document.
     */
    public QCL_BaseSaxXMLParser getParseData() {
        return mParser;
    }

    private class Handler extends DefaultHandler {
        private final StringBuilder mText = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            mText.setLength(0);
            mParser.parserStartElement(uri, localName, qName, "");
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            mText.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String text = mText.toString().trim();
            mText.setLength(0);
            mParser.parserEndElement(uri, localName, qName, text);
        }
    }
}
