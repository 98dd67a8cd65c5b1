/*
 * Formats epoch milliseconds with a caller-given pattern, using the device's default locale and
 * time zone.
 */
package io.pelrinex.android.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

    public static String getLocalTime(long timeMs, String pattern) {
        DateFormat df = new SimpleDateFormat(pattern,
                Locale.getDefault());
        java.util.Date date = new java.util.Date(timeMs);
        return df.format(date);
    }
}
