package com.lanmetro.common.library.parser;

/**
 * Receives the elements of an XML document read by {@link QCL_SaxXMLParser}.
 */
public interface QCL_BaseSaxXMLParser {

    /**
     * Called when an element opens. Its text is not known yet, so attributes is "".
     */
    void parserStartElement(String uri, String localName, String qName, String attributes);

    /**
     * Called when an element closes; attributes holds the element's own text, trimmed.
     */
    void parserEndElement(String uri, String localName, String qName, String attributes);
}
