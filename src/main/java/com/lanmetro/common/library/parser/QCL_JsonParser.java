package com.lanmetro.common.library.parser;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the top-level members of a JSON object reply. A reply that is not a JSON object is
 * logged and read as an empty object.
 */
public class QCL_JsonParser {
    private static final String TAG = "QCL_JsonParser - ";

    private JSONObject mJsonObject;

    public QCL_JsonParser(String json) {
        try {
            mJsonObject = new JSONObject(json);
        } catch (Exception e) {
            DebugLog.log(TAG + "not a JSON object: " + e);
            mJsonObject = new JSONObject();
        }
    }

    /**
     * Returns the member as text, numbers and booleans included ("status":1 gives "1"); "" when
     * it is missing or null.
     */
    public String getTagValue(String tag) {
        if (tag == null || mJsonObject.isNull(tag)) {
            return "";
        }
        return String.valueOf(mJsonObject.opt(tag));
    }

    /**
     * True when the member is present and not null.
     */
    public boolean hasTagValue(String tag) {
        return tag != null && !mJsonObject.isNull(tag);
    }

    /**
     * Returns the member as an int, whether it is sent as a number or as text; -1 when it is
     * missing or not a whole number.
     */
    public int getTagIntegerValue(String tag) {
        String value = getTagValue(tag).trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns the member as an array; null when it is missing or not an array.
     */
    public JSONArray getJsonArray(String tag) {
        if (tag == null) {
            return null;
        }
        return mJsonObject.optJSONArray(tag);
    }
}
