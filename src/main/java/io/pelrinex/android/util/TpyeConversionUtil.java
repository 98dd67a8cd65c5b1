/*
 * Converts maps to and from JSON text and JSONObjects, so a map of numbers can be stored as text
 * and rebuilt.
 */
package io.pelrinex.android.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Conversions between maps, their stored text and JSON objects.
 */
public class TpyeConversionUtil {

    /**
     * Reads the text written by transMapToString (a JSON object of numbers).
     */
    public static Map<String, Long> transStringToMap(String mapString) {
        Map<String, Long> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(mapString);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getLong also accepts numeric strings; a value that is not a number throws, which
                // keeps the entries read before it and drops the rest.
                map.put(key, json.getLong(key));
            }
        } catch (JSONException e) {
            L.e("TpyeConversionUtil", "transStringToMap: " + e.getMessage());
        }
        return map;
    }

    public static String transMapToString(Map<String, Long> map) {
        return new JSONObject(map).toString();
    }

    public static JSONObject transMapToJsonObject(Map<String, Object> map) {
        // A null map gives an empty object rather than throwing.
        return null == map ? new JSONObject() : new JSONObject(map);
    }
}
