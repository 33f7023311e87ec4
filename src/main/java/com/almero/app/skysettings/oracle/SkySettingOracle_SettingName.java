/*
 * Holds the _name keys of the rows the receiver seeds from build info and fixed defaults.
 */
package com.almero.app.skysettings.oracle;

public class SkySettingOracle_SettingName {
    public static final String LogView = "LogView";
    public static final String ServiceProvider = "ServiceProvider";
    public static final String deviceName = "deviceName";
    public static final String modelName = "ModelName";
}
