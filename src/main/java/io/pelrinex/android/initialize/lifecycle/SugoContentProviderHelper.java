/*
 * Client side of the lifecycle provider. The constructor builds the three content URIs once, the
 * commit methods insert ContentValues keyed by the provider's column names, and the getters query
 * the matching URI. The getters fall back to the same defaults the provider uses for unsaved
 * values: 0 for the pause time and true for the end state. Every method other than the constructor
 * needs the constructor to have found a context, because the resolver and URIs are only set then.
 */
package io.pelrinex.android.initialize.lifecycle;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.pelrinex.android.util.ContextUtil;

public class SugoContentProviderHelper {
    private ContentResolver mContentResolver;
    private Uri mAppStart;
    private Uri mAppEndState;
    private Uri mAppPauseTime;

    public SugoContentProviderHelper() {
        // Without a context all four fields stay null.
        if (ContextUtil.getContext() == null) {
            return;
        }
        mContentResolver = ContextUtil.getContext().getContentResolver();
        // Built from the package name as the provider's onCreate builds AUTHORITY, so the URIs hold
        // also where that onCreate has not run in this process.
        String authority = ContextUtil.getContext().getPackageName() + ".SugoContentProvider";
        mAppStart = Uri.parse("content://" + authority + "/" + SugoContentProvider.APP_STARTED_STR);
        mAppEndState = Uri.parse("content://" + authority + "/" + SugoContentProvider.APP_END_STATE_STR);
        mAppPauseTime = Uri.parse("content://" + authority + "/" + SugoContentProvider.APP_PAUSE_TIME_STR);
    }

    public void commitAppStart(boolean isAppStart) {
        ContentValues values = new ContentValues();
        values.put(SugoContentProvider.APP_STARTED_STR, isAppStart);
        // The provider stores the flag and, for this URI only, notifies observers.
        mContentResolver.insert(mAppStart, values);
    }

    public void commitAppPauseTime(long time) {
        ContentValues values = new ContentValues();
        values.put(SugoContentProvider.APP_PAUSE_TIME_STR, time);
        mContentResolver.insert(mAppPauseTime, values);
    }

    public long getAppPauseTime() {
        Cursor cursor = mContentResolver.query(mAppPauseTime, new String[]{SugoContentProvider.APP_PAUSE_TIME_STR}, null, null, null);
        long appPauseTime = 0L;
        // The loop keeps the last row; the provider returns a single row, so this is that row's
        // value. A null or empty cursor leaves 0.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                appPauseTime = cursor.getLong(0);
            }
        }
        // Closed on every path that received a cursor, including the empty one.
        if (cursor != null) {
            cursor.close();
        }
        return appPauseTime;
    }


    public void commitAppEndState(boolean isAppEndState) {
        ContentValues values = new ContentValues();
        values.put(SugoContentProvider.APP_END_STATE_STR, isAppEndState);
        mContentResolver.insert(mAppEndState, values);
    }

    public boolean getAppEndState() {
        Cursor cursor = mContentResolver.query(mAppEndState, new String[]{SugoContentProvider.APP_END_STATE_STR}, null, null, null);
        // Rows hold 1 or 0, so 1 gives true and 0 gives false; with no rows the result stays true.
        boolean isAppEndState = true;
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                isAppEndState = cursor.getInt(0) > 0;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return isAppEndState;
    }

    /**
     * URI to register a ContentObserver on; it is the only one the provider sends change
     * notifications for.
     */
    public Uri getAppStartUri() {
        return mAppStart;
    }
}
