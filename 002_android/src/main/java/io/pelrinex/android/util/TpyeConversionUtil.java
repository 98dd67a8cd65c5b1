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
        if (null == mapString || mapString.isEmpty()) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(mapString);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getLong(key));
            }
        } catch (JSONException e) {
            L.e("TpyeConversionUtil", "transStringToMap: " + e.getMessage());
        }
        return map;
    }

    public static String transMapToString(Map<String, Long> map) {
        JSONObject json = new JSONObject();
        if (null == map) {
            return json.toString();
        }
        try {
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                if (null != entry.getKey() && null != entry.getValue()) {
                    json.put(entry.getKey(), entry.getValue().longValue());
                }
            }
        } catch (JSONException e) {
            L.e("TpyeConversionUtil", "transMapToString: " + e.getMessage());
        }
        return json.toString();
    }

    public static JSONObject transMapToJsonObject(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (null == map) {
            return json;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (null != entry.getKey()) {
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        }
        return json;
    }
}
