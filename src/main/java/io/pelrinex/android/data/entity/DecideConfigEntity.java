/*
 * Persists the decide-config answer as JSON text in shared preferences and reads it back into this
 * plain value object. save rotates the stored answer into the last-answer slot before writing the
 * new one, saveVersion patches a single version field into the stored answer, and read parses
 * either slot into a fresh entity. Any parse or storage failure is logged and swallowed, and read
 * never returns null.
 */
package io.pelrinex.android.data.entity;

import android.text.TextUtils;

import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;

import org.json.JSONObject;

/**
 * The decide-config answer, stored under KEY_DECIDE_CONFIG; the one of the previous start is kept
 * under KEY_LAST_DECIDE_CONFIG. The binding and dimension versions saved with the data they belong
 * to are written into KEY_DECIDE_CONFIG, so the next start sends them back.
 */
public class DecideConfigEntity {

    private static final String TAG = "DecideConfigEntity";
    private static final String LATEST_EVENT_BINDING_VERSION = "latestEventBindingVersion";
    public static final String LAST_DIMENSION_VERSION = "lastDimensionVersion";

    /**
     * These fields keep the defaults false, false and 0 when the slot is empty or unreadable,
     * because read returns the entity just as it was built.
     */
    public boolean isSugoInitialize;
    public boolean isUpdateConfig;
    public int uploadLocation;

    /**
     * Read as longs, and a slot without the key leaves 0.
     */
    public long latestEventBindingVersion;
    public long lastDimensionVersion;

    /**
     * Moves the stored answer to KEY_LAST_DECIDE_CONFIG and stores the new one. The versions of the
     * saved bindings and dimensions are carried into the new answer, as its data is still theirs.
     * The writers of KEY_DECIDE_CONFIG lock this class, so no version write is lost.
     */
    public static synchronized void save(String responseString) {
        try {
            // Read before anything is written, so the rotation copies the answer of the previous
            // start, not the new one.
            String previous = SharedPreferenceHelper.getString(ContextUtil.getContext(), SugoConfig.SP.KEY_DECIDE_CONFIG, null);
            JSONObject answer = new JSONObject(responseString);
            // On the first start nothing is stored yet, so the last-answer slot is left untouched
            // and the new answer is saved unchanged.
            if (!TextUtils.isEmpty(previous)) {
                SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.KEY_LAST_DECIDE_CONFIG, previous);
                JSONObject last = new JSONObject(previous);
                for (String key : new String[]{LATEST_EVENT_BINDING_VERSION, LAST_DIMENSION_VERSION}) {
                    // A version the new answer brings itself is kept, and only a missing one is
                    // copied. Example: the last answer holds lastDimensionVersion 7 and the new
                    // one has none, so the stored answer gets 7.
                    if (last.has(key) && !answer.has(key)) {
                        answer.put(key, last.get(key));
                    }
                }
            }
            // If the response is not valid JSON, the constructor above throws before this point,
            // so neither slot changes.
            SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.KEY_DECIDE_CONFIG, answer.toString());
        } catch (Exception e) {
            L.e(TAG, "decide-config not saved: " + e.getMessage());
        }
    }

    public static DecideConfigEntity getDecideConfig() {
        return read(SugoConfig.SP.KEY_DECIDE_CONFIG);
    }

    public static DecideConfigEntity getLastDecideConfig() {
        return read(SugoConfig.SP.KEY_LAST_DECIDE_CONFIG);
    }

    /**
     * Writes one version field into the stored KEY_DECIDE_CONFIG.
     */
    public static synchronized void saveVersion(String key, long version) {
        try {
            String current = SharedPreferenceHelper.getString(ContextUtil.getContext(), SugoConfig.SP.KEY_DECIDE_CONFIG, null);
            // With nothing stored yet, the version goes into a fresh object, so the stored answer
            // may hold only this key until save runs.
            JSONObject json = TextUtils.isEmpty(current) ? new JSONObject() : new JSONObject(current);
            json.put(key, version);
            SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.KEY_DECIDE_CONFIG, json.toString());
        } catch (Exception e) {
            L.e(TAG, "version not saved: " + e.getMessage());
        }
    }

    private static DecideConfigEntity read(String key) {
        DecideConfigEntity entity = new DecideConfigEntity();
        String stored = SharedPreferenceHelper.getString(ContextUtil.getContext(), key, null);
        if (TextUtils.isEmpty(stored)) {
            // An empty slot yields the default entity rather than null.
            return entity;
        }
        try {
            JSONObject json = new JSONObject(stored);
            entity.isSugoInitialize = json.optBoolean("isSugoInitialize", false);
            entity.isUpdateConfig = json.optBoolean("isUpdateConfig", false);
            entity.uploadLocation = json.optInt("uploadLocation", 0);
            entity.latestEventBindingVersion = json.optLong(LATEST_EVENT_BINDING_VERSION, 0);
            entity.lastDimensionVersion = json.optLong(LAST_DIMENSION_VERSION, 0);
        } catch (Exception e) {
            L.e(TAG, key + " unreadable: " + e.getMessage());
        }
        return entity;
    }
}
