/*
 * Declares one callback that an adapter implements to map an item position to extra event
 * properties.
 */
package io.pelrinex.android.callmethod.interfaceclass;

import java.util.Map;

/**
 * Implemented by an app's list or RecyclerView adapter: the properties returned for an item's
 * position are added to the events of the views inside that item.
 */
public interface SugoAdapterViewItemTrackProperties {

    Map<String, Object> getItemTrackProperties(int position);
}
