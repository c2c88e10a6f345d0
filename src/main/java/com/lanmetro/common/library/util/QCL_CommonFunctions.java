package com.lanmetro.common.library.util;

import com.lanmetro.debugtools.DebugLog;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML answer of the NAS parsed once into a DOM document.
 */
public class QCL_CommonFunctions {

    private static final String TAG = "QCL_CommonFunctions - ";

    private Document mDoc = null;

    /**
     * Parses the XML text; text that is not XML leaves the document null.
     */
    public QCL_CommonFunctions(String xml) {
        if (xml == null) {
            return;
        }
        try {
            mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            DebugLog.log(TAG + "not XML: " + e.getMessage());
        }
    }

    public Document getDoc() {
        return mDoc;
    }

    /**
     * The text of the first element with that name anywhere in the document, or "" when there is
     * none.
     */
    public String getTagValue(String tagName) {
        if (mDoc == null) {
            return "";
        }
        NodeList nodes = mDoc.getElementsByTagName(tagName);
        if (nodes.getLength() == 0 || nodes.item(0).getTextContent() == null) {
            return "";
        }
        return nodes.item(0).getTextContent().trim();
    }
}
