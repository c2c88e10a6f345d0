/*
 * Collects the result code and grant string from a SAX-parsed reply and wraps them in a
 * QAuthGrantResult. Only end-element callbacks do anything. result stays -1 if its tag is missing
 * or not an integer, and grant stays empty if its tag is missing.
 */
package com.zendavel.qdk.qtshttp.authenticator.util;

import com.zendavel.qdk.qtshttp.authenticator.data.QAuthGrantResult;
import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;
import com.lanmetro.debugtools.DebugLog;

public class XMLResultParser implements QCL_BaseSaxXMLParser {

    private int result = -1;
    private String grant = "";
    public XMLResultParser()
    {

    }


    @Override
    public void parserStartElement(String uri, String localName, String qName, String attributes) {

    }

    public void parserEndElement(String uri, String localName, String qName, String attributes)
    {
        if(attributes != null && localName != null)
        {
            try
            {
               // If a tag is repeated, the last value wins.
               if(localName.equalsIgnoreCase("result"))
                {
                    result = (Integer.parseInt(attributes));
                }
                else if(localName.equalsIgnoreCase("grant"))
               {
                   grant = attributes;
               }

            }
            catch (Exception exception)
            {
                DebugLog.log(exception);
            }

        }
    }

    /**
     * Each call builds a new QAuthGrantResult, with the parsed result stored as errorCode.
     */
    public QAuthGrantResult getGrantResult()
    {
        QAuthGrantResult grantResult = new QAuthGrantResult();
        grantResult.grant = grant;
        grantResult.errorCode = result;
        return  grantResult;
    }

    public int getResult()
    {
        return  result;
    }
}
