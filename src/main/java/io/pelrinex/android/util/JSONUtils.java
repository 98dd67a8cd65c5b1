/*
 * Copies key-value pairs from a map or another JSON object into a target JSON object, so the
 * source's values override keys already in the target.
 */
package io.pelrinex.android.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Merges of properties into an event's JSON object.
 */
public class JSONUtils {

    /**
     * Puts each entry of the map into json, replacing keys already there.
     */
    public static void mergeMapToJSONObject(Map<String, Object> map, JSONObject json) throws JSONException {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // wrap turns maps, collections and arrays into JSON types, and a null value into
            // JSONObject.NULL.
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
    }

    /**
     * Puts each key of from into into, replacing keys already there.
     */
    public static void mergeJSONObject(JSONObject from, JSONObject into) {
        if (null == from) {
            return;
        }
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A JSONException stops the copy partway, and the keys copied before it stay in
                // into.
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            L.e("JSONUtils", "mergeJSONObject: " + e.getMessage());
        }
    }
}
