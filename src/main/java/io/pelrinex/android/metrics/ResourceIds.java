/*
 * Maps between resource id names and integer ids, in both directions.
 */
package io.pelrinex.android.metrics;

public interface ResourceIds {

    public boolean knownIdName(String name);

    public int idFromName(String name);

    public String nameForId(int id);

}
