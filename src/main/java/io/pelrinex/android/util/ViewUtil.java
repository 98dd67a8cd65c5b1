/*
 * A static holder for the type list that Util.isIgnoredView checks by exact class. While the list
 * is unset it is null, and no type is ignored.
 */
package io.pelrinex.android.util;

import java.util.List;

/**
 * Holds the view classes that SugoAPI.ignoreViewType keeps out of auto-tracking.
 */
public class ViewUtil {

    private static List<Class> sIgnoredViewTypeList;

    public static List<Class> getIgnoredViewTypeList() {
        return sIgnoredViewTypeList;
    }

    public static void setIgnoredViewTypeList(List<Class> list) {
        sIgnoredViewTypeList = list;
    }
}
