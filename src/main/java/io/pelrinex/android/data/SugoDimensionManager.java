/*
 * Holds one process-wide copy of the server's dimension list. getInstance creates it lazily under
 * the class lock, and setDimensions replaces the whole array in one volatile write, so readers
 * never see a half-updated list.
 */
package io.pelrinex.android.data;

import org.json.JSONArray;

/**
 * Keeps the dimension list (name, type) the server sent for the project.
 */
public class SugoDimensionManager {

    private static SugoDimensionManager instance;
    private volatile JSONArray mDimensions = new JSONArray();

    public static synchronized SugoDimensionManager getInstance() {
        if (null == instance) {
            instance = new SugoDimensionManager();
        }
        return instance;
    }

    public void setDimensions(JSONArray dimensions) {
        mDimensions = dimensions;
    }
}
