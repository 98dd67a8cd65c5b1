/*
 * Wraps one SharedPreferences file, named from a token by setSpName, with typed save, read, remove
 * and clear helpers, and stores Bitmaps as Base64 PNG strings. Every method opens the file by
 * SP_NAME, so setSpName must run before any read or write. Writes go through commit, which writes
 * to disk on the calling thread. Null-context handling differs between methods: some return a
 * fixed value and others do not check.
 */
package io.pelrinex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences工具类
 */
public class SharedPreferenceHelper {

    /**
     * Preferences file name shared by every method; for token abc it becomes SUGO_SP_abc.
     */
    public static String SP_NAME;

    public static void setSpName(String token) {
        SharedPreferenceHelper.SP_NAME = "SUGO_SP_" + token;
    }

    public static void save(Context context, String key, Object value) {
        // A null context or null value returns without writing, so saving null never removes a
        // key; remove does that.
        if (context == null || value == null) return;
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The instanceof chain picks the typed put by runtime class; Double, Short and any other
        // type fall through to the string branch.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            // Only a Set<String> matches what getSet reads back, and the cast is not checked at
            // runtime.
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // Any other object is stored by its toString, so reading it back gives text, not the
            // original object.
            editor.putString(key, value.toString());
        }
        // commit blocks until the write finishes; its boolean result is not checked.
        editor.commit();
    }

    public static int getInteger(Context context, String key, int defaultValue) {
        // A null context yields 0, not defaultValue.
        if (context == null) return 0;

        SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    public static int getInteger(Context context, String key) {
        return getInteger(context, key, 0);
    }

    public static String getString(Context context, String key, String defaultValue) {
        // A null context yields an empty string, not defaultValue.
        if (context == null) return "";

        SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        if (context == null) return "";
        return getString(context, key, "");
    }

    public static long getLong(Context context, String key, long defaultValue) {
        // As in getInteger, a null context yields 0 regardless of defaultValue.
        if (context == null) return 0;

        SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        return pref.getLong(key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        // Unlike the int, long and String getters, the float, boolean, set and image methods have
        // no null-context guard.
        SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        return pref.getFloat(key, defaultValue);
    }

    public static float getFloat(Context context, String key) {
        return getFloat(context, key, 0);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static Set<String> getSet(Context context, String key, Set<String> defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);

        return pref.getStringSet(key, defaultValue);
    }

    public static Set<String> getSet(Context context, String key) {
        // A fresh empty HashSet is the default, so callers get a non-null set when the key is
        // absent.
        return SharedPreferenceHelper.getSet(context, key, new HashSet<String>());
    }

    public static void putImage(Context context, String key, ImageView imageView) {
        // The ImageView must currently hold a BitmapDrawable: another drawable type throws
        // ClassCastException, and no drawable gives a NullPointerException on getBitmap.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        // 将Bitmap转换成字符串
        ByteArrayOutputStream byStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored and the pixels are kept exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byStream);
        byte[] byteArray = byStream.toByteArray();
        // Base64.DEFAULT inserts line breaks, and getImage decodes with the same flag, which
        // accepts them.
        String imgString = new String(android.util.Base64.encodeToString(byteArray,
                android.util.Base64.DEFAULT));

        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, imgString);
        editor.commit();
    }

    /**
     * Same encoding and storage as the ImageView overload, starting from a Bitmap directly.
     */
    public static void putImage(Context context, String key, Bitmap bitmap) {
        // 将Bitmap转换成字符串
        ByteArrayOutputStream byStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byStream);
        byte[] byteArray = byStream.toByteArray();
        String imgString = new String(android.util.Base64.encodeToString(byteArray,
                android.util.Base64.DEFAULT));
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, imgString);
        editor.commit();
    }

    public static Bitmap getImage(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context
                .MODE_PRIVATE);
        String imgString = preferences.getString(key, "");
        // An absent key and a stored empty string both give null, and decodeStream also returns
        // null when the bytes are not a decodable image.
        if (!imgString.equals("")) {
            byte[] byteArray = android.util.Base64.decode(imgString,
                    android.util.Base64.DEFAULT);
            ByteArrayInputStream byStream = new ByteArrayInputStream(byteArray);
            return BitmapFactory.decodeStream(byStream);
        }
        return null;
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in the SP_NAME file in one commit.
        editor.clear();
        editor.commit();
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        // The returned map must not be modified by callers.
        return sp.getAll();
    }

}
