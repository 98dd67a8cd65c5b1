/*
 * Lets a page supply a map of extra properties for tracking.
 */
package io.pelrinex.android.callmethod.interfaceclass;

import java.util.Map;

public interface SugoPageTracker {

    public Map<String, Object> getSugoPageProperties();
}
