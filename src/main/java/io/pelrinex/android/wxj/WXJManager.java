/*
 * Registers one business object with CustomBusManager as both its properties and device-id
 * provider, reached through a lazily created shared manager.
 */
package io.pelrinex.android.wxj;

import io.pelrinex.android.callmethod.custom.CustomBusManager;

public class WXJManager {
    private static WXJManager manager;
    private WXJManager() {
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards.
     */
    public static WXJManager instance() {
        if (manager == null) {
            manager = new WXJManager();
        }
        return manager;
    }

    public void init() {
        WXJBusiness business = new WXJBusiness();
        CustomBusManager.setProperties(business);
        CustomBusManager.setDeviceIdInfo(business);
    }
}
