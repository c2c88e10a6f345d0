package com.zendavel.qsyncpro.common.nassystem;

import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;

import java.util.ArrayList;

/**
 * Collects the MAC addresses of the NAS's network settings (sysRequest.cgi?subfunc=net_setting):
 * the element MACAddress (the first card's) and one element mac per network interface, in
 * document order.
 */
public class XMLGettersSettersGetAllMacAddress implements QCL_BaseSaxXMLParser {

    private String mMacAddress = "";
    private final ArrayList<String> mAllMacAddressList = new ArrayList<>();

    @Override
    public void parserStartElement(String uri, String localName, String qName, String attributes) {
    }

    @Override
    public void parserEndElement(String uri, String localName, String qName, String attributes) {
        String name = (localName == null || localName.isEmpty()) ? qName : localName;
        if (name == null || attributes == null || attributes.isEmpty()) {
            return;
        }
        if (name.equalsIgnoreCase("MACAddress")) {
            if (mMacAddress.isEmpty()) {
                mMacAddress = attributes;
            }
        } else if (name.equalsIgnoreCase("mac")) {
            mAllMacAddressList.add(attributes);
        }
    }

    /** The MACAddress element, "" when there was none. */
    public String getMacAddress() {
        return mMacAddress;
    }

    /** The mac element of every interface; empty when there were none. */
    public ArrayList<String> getAllMacAddressList() {
        return mAllMacAddressList;
    }
}
