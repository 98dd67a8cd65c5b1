/*
 * Supplies custom business hooks that leave the given super properties unchanged and opt into the
 * old device-id rule.
 */
package io.pelrinex.android.wxj;

import io.pelrinex.android.callmethod.custom.CustomBusiness;

import org.json.JSONObject;

class WXJBusiness implements CustomBusiness.IProperties, CustomBusiness.IDeviceIdInfo {
    @Override
    public void setProperties(JSONObject superProperties) {
    }


    @Override
    public boolean useOldDeviceIdRule() {
        return true;
    }

}
