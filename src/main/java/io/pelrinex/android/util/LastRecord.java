/*
 * Process-wide holder for the most recent page referer and H5 page referer, read and replaced
 * through one lazily created instance.
 */
package io.pelrinex.android.util;

public class LastRecord {

    private static LastRecord instance;

    protected String lastPageReferer;

    protected String lastH5PageReferer;

    private LastRecord() {
    }

    /**
     * Synchronized so that two threads calling it first at once cannot create two instances; the
     * getters, setters and clear methods take no lock.
     */
    public static synchronized LastRecord getInstance() {
        if (instance == null) {
            instance = new LastRecord();
        }
        return instance;
    }

    public String getLastPageReferer() {
        return this.lastPageReferer;
    }

    public void setLastPageReferer(String lastPageReferer) {
        this.lastPageReferer = lastPageReferer;
    }

    public String getLastH5PageReferer() {
        return this.lastH5PageReferer;
    }

    public void setLastH5PageReferer(String lastH5PageReferer) {
        this.lastH5PageReferer = lastH5PageReferer;
    }

    /**
     * After clearing, getLastPageReferer returns null until a new value is set.
     */
    public void clearLastPageReferer() {
        lastPageReferer = null;
    }

    public void clearLastH5PageReferer() {
        lastH5PageReferer = null;
    }

}
