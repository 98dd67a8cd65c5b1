/*
 * Reads two storage limits from the app's manifest meta-data when constructed and exposes them
 * read-only; SugoConfig builds the shared instance.
 */
package io.pelrinex.android.common.config;

import android.os.Bundle;

import io.pelrinex.android.util.PackageUtil;

/**
 * DB configuration
 */

public class DBConfig {

    private int mDataExpiration;

    private int mMinimumDatabaseLimit;


    public DBConfig() {
        Bundle bundle = PackageUtil.getMetaBundle();
        // With no meta-data bundle both fields keep Java's default of 0 rather than the 5-day and
        // 20 MB fallbacks.
        if (null != bundle) {
            mDataExpiration = bundle.getInt("io.pelrinex.android.SGConfig.DataExpiration", 432000000); // 5 days
            mMinimumDatabaseLimit = bundle.getInt("io.pelrinex.android.SGConfig.MinimumDatabaseLimit", 20 * 1024* 1024); // 20 Mb
        }
    }

    //default data expiration time 5 days.
    public int getDataExpiration() {
        return mDataExpiration;
    }

    //default data limit 20 MB
    public int getMinimumDatabaseLimit() {
        return mMinimumDatabaseLimit;
    }
}
