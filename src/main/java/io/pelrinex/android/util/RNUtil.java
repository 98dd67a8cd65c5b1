/*
 * Keeps a current alias and a map from alias to page data. setPageMap stores data under the alias
 * set at write time, and getPageMap reads it back under the alias set at read time. setTag
 * attaches a map to a view under SugoAPI.SUGO_EXTRA_TAG.
 */
package io.pelrinex.android.util;

import android.text.TextUtils;
import android.view.View;

import io.pelrinex.android.callmethod.SugoAPI;

import java.util.HashMap;
import java.util.Map;

public class RNUtil {

    private static String sRnAlias;
    private static Map<String, Map<String, ?>> pageMap;


    public static void setRNAlias(String rnAlias) {
        RNUtil.sRnAlias = rnAlias;
    }

    public static String getRNAlias() {
        return RNUtil.sRnAlias;
    }


    public static void setPageMap(Map<String, ?> dataMap) {
        if (pageMap == null) {
            pageMap = new HashMap<>();
        }
        // With an empty or null alias the data is dropped, and getPageMap then returns null.
        if (!TextUtils.isEmpty(sRnAlias)) {
            pageMap.put(RNUtil.sRnAlias, dataMap);
        }
    }

    public static Map<String, ?> getPageMap() {
        if (pageMap == null || TextUtils.isEmpty(sRnAlias)) {
            return null;
        }
        return pageMap.get(RNUtil.sRnAlias);
    }

    public static void setTag(View view, Map<String, ?> map) {
        view.setTag(SugoAPI.SUGO_EXTRA_TAG, map);
    }
}
