/*
 * Wraps org.json calls so that failures are logged under the tag json and turned into fallback
 * values instead of checked exceptions.
 */
package com.valvoza.soh.helper;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataHelper {
    /**
     * Returns the stored value on success and null on failure. Storing a null value also returns
     * null, so callers cannot tell the two apart by the result.
     */
    public static Object putValue(JSONObject obj, final String key, Object value) {
        try {
            obj.put(key, value);

            return value;
        } catch (JSONException e) {
            Log.e("json", "Unable to put json value", e);
        }
        return null;
    }

    public static String getString(JSONObject obj, final String key) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            Log.e("json", "Unable to get json value", e);
        }

        return null;
    }

    public static String getStringOrEmptyIfNull(JSONObject obj, final String key) {
        String s = getString(obj, key);
        return s != null ? s : "";
    }

    public static int getInt(JSONObject obj, final String key) {
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            Log.e("json", "Unable to get json value", e);
        }

        // A missing or non-numeric key gives -1, the same result as a stored -1.
        return -1;
    }

    public static JSONObject fromString(String dataStr) {
        // Null input returns null without logging. Malformed text is logged and also returns null.
        if (dataStr == null)
            return null;

        try {
            return new JSONObject(dataStr);
        } catch (JSONException e) {
            Log.e("json", "Unable to parse json!");
        }
        return null;
    }
}
