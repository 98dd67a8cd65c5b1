/*
 * Declares four callback interfaces as nested types, with no state or behaviour of their own;
 * implementations are registered through CustomBusManager's static setters and read back from its
 * fields.
 */
package io.pelrinex.android.callmethod.custom;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class CustomBusiness {

    public interface IProperties {
        void setProperties(JSONObject properties);
    }

    public interface IDeviceIdInfo {
        boolean useOldDeviceIdRule();
    }


    public interface IReactNative {
        Map<String,String> getRNValue();

        Map<String, String> genPathPosition(String pathElementStr, View host);

        boolean getRNPath(ArrayList<View> path, int index);
    }

    public interface ICSSRule {
        boolean useOldCssRule();
    }

}
