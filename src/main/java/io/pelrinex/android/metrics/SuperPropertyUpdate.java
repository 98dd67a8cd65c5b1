/*
 * Takes a JSON property object and returns an updated one.
 */
package io.pelrinex.android.metrics;

import org.json.JSONObject;

public interface SuperPropertyUpdate {

    public JSONObject update(JSONObject props);

}
