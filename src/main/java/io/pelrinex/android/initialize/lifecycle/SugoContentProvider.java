/*
 * Serves three lifecycle values kept in shared preferences through a content provider. Query wraps
 * the stored value in a one-row, one-column cursor, insert writes the value from ContentValues
 * back to preferences, and delete and update change nothing. The URI matcher is only filled in
 * onCreate, so matching depends on that call having run. Insert writes through ContextUtil's
 * context, while query reads through the provider's own context.
 */
package io.pelrinex.android.initialize.lifecycle;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.SharedPreferenceHelper;

/**
 * Exposes three lifecycle values (started flag, end state, pause time) as content URIs and stores
 * each through SharedPreferenceHelper. The URI path, cursor column and preference key are the same
 * string for each value.
 */
public class SugoContentProvider extends ContentProvider {
    public static final String APP_STARTED_STR = "app_started";
    public static final String APP_END_STATE_STR = "app_end_state";
    /**
     * Not final: it stays null until onCreate sets it to the package name plus
     * ".SugoContentProvider", e.g. "com.example.SugoContentProvider".
     */
    public static String AUTHORITY;
    public static final String APP_PAUSE_TIME_STR = "app_pause_time";

    private static final int APP_START = 1;
    private static final int APP_END_STATE = 2;
    private static final int APP_PAUSE_TIME = 3;

    /**
     * Static, so all instances share it, and each onCreate adds the three paths again; until the
     * first onCreate every URI maps to NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private ContentResolver mContentResolver;

    @Override
    public boolean onCreate() {
        String packageName = getContext().getApplicationContext().getPackageName();
        AUTHORITY = packageName + ".SugoContentProvider";
        uriMatcher.addURI(AUTHORITY, APP_STARTED_STR, APP_START);
        uriMatcher.addURI(AUTHORITY, APP_END_STATE_STR, APP_END_STATE);
        uriMatcher.addURI(AUTHORITY, APP_PAUSE_TIME_STR, APP_PAUSE_TIME);
        mContentResolver = getContext().getContentResolver();
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        MatrixCursor cursor = null;
        // Projection, selection and sort order are ignored. A URI that matches none of the three
        // codes leaves cursor null, so the caller receives null.
        switch (uriMatcher.match(uri)) {

            case APP_START:
                boolean isAppStart = SharedPreferenceHelper.getBoolean(getContext(), APP_STARTED_STR, false);
                // Stored in the cursor as 1 or 0, which the helper turns back into a boolean with
                // getInt(0) > 0; an unsaved flag reads as false.
                int appStart = isAppStart ? 1 : 0;
                cursor = new MatrixCursor(new String[]{APP_STARTED_STR});
                cursor.addRow(new Object[]{appStart});
                break;
            case APP_END_STATE:
                // Unlike the started flag, an unsaved end state reads as true, so the row holds 1.
                boolean isAppEndState = SharedPreferenceHelper.getBoolean(getContext(), APP_END_STATE_STR, true);
                int appEndState = isAppEndState ? 1 : 0;
                cursor = new MatrixCursor(new String[]{APP_END_STATE_STR});
                cursor.addRow(new Object[]{appEndState});
                break;
            case APP_PAUSE_TIME:
                // An unsaved pause time reads as 0, the same fallback the helper uses when no row
                // comes back.
                long appPauseTime = SharedPreferenceHelper.getLong(getContext(), APP_PAUSE_TIME_STR, 0L);
                cursor = new MatrixCursor(new String[]{APP_PAUSE_TIME_STR});
                cursor.addRow(new Object[]{appPauseTime});
                break;
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Null values write nothing, but the URI is still returned as if the insert had happened.
        if (null == values)
            return uri;
        switch (uriMatcher.match(uri)) {
            case APP_START:
                // The caller must put a boolean under this key, because getAsBoolean returns a
                // boxed value that is unboxed here; the same holds for the two other keys.
                boolean appStart = values.getAsBoolean(APP_STARTED_STR);
                SharedPreferenceHelper.save(ContextUtil.getContext(), APP_STARTED_STR, appStart);
                // Only the started flag notifies observers registered on its URI; writes of the
                // end state and pause time notify no one.
                mContentResolver.notifyChange(uri, null);
                break;
            case APP_END_STATE:
                boolean appEndState = values.getAsBoolean(APP_END_STATE_STR);
                SharedPreferenceHelper.save(ContextUtil.getContext(), APP_END_STATE_STR, appEndState);
                break;
            case APP_PAUSE_TIME:
                long appPauseTime = values.getAsLong(APP_PAUSE_TIME_STR);
                SharedPreferenceHelper.save(ContextUtil.getContext(), APP_PAUSE_TIME_STR, appPauseTime);
                break;
        }
        // The input URI comes back unchanged whether it matched or not, so the return value does
        // not show that anything was saved.
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Stored values are never removed; the call always reports 0 rows.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Set in onCreate, so it is null before the provider has been created.
     */
    public ContentResolver getContentResolver() {
        return mContentResolver;
    }
}
