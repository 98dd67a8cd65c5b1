/*
 * Keeps one process-wide implementation of each callback interface declared in CustomBusiness in
 * public static fields, which stay null until the matching setter runs; a later call to a setter
 * replaces the earlier value.
 */
package io.pelrinex.android.callmethod.custom;

public class CustomBusManager {
    /**
     * Callers read these fields directly, so they must check each field for null before use.
     */
    public static CustomBusiness.IProperties iProperties;
    public static CustomBusiness.IDeviceIdInfo iDeviceIdInfo;
    public static CustomBusiness.IReactNative iReactNative;
    public static CustomBusiness.ICSSRule icssRule;

    public static void setProperties(CustomBusiness.IProperties properties){
        iProperties = properties;
    }

    public static void setDeviceIdInfo(CustomBusiness.IDeviceIdInfo deviceIdInfo){
        iDeviceIdInfo = deviceIdInfo;
    }

    public static void setReactNative(CustomBusiness.IReactNative reactNative){
        iReactNative = reactNative;
    }

    public static void setCssRule(CustomBusiness.ICSSRule cssRule){
        icssRule = cssRule;
    }
}
