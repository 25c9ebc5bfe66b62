// Stand-in for the Fitbit Android library (com.fitbit.api.models): Web API JSON model, field names as in the Web API.
package com.fitbit.api.models.device;

public class Device {
    private String battery;
    private String deviceVersion;
    private String lastSyncTime;
    private String type;

    public String getBattery() {
        return battery;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public String getType() {
        return type;
    }
}
