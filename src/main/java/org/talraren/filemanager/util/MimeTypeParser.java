package org.talraren.filemanager.util;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the MIME table resource (R.xml.mimetypes): each {@code <type extension="jpg"
 * mimetype="image/jpeg"/>} element gives one entry.
 */
public class MimeTypeParser {

    private static final String TAG_TYPE = "type";
    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIMETYPE = "mimetype";

    /**
     * Parses the whole document and closes the parser. Elements that lack either attribute are
     * skipped.
     */
    public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        try {
            int eventType = in.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
                    String extension = in.getAttributeValue(null, ATTR_EXTENSION);
                    String mimeType = in.getAttributeValue(null, ATTR_MIMETYPE);
                    if (extension != null && mimeType != null) {
                        mimeTypes.put(extension, mimeType);
                    }
                }
                eventType = in.next();
            }
        } finally {
            in.close();
        }
        return mimeTypes;
    }
}
