package com.lanlazo.paprika.transfer.local;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's description, sent with device/create and device/update.
 */
public class DeviceInfo extends ApiParam {
    /** The library's version, as in its User-Agent; compared with the server's required_version. */
    public static String version = "1.0";

    public String deviceName;

    /**
     * Each call builds a new instance named after the hardware model from Build.MODEL.
     */
    public static DeviceInfo getInstance(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.deviceName = Build.MODEL;
        return info;
    }

    @Override
    public void toJSON(JSONObject object) throws JSONException {
        // The parent's fields go in first, and put then replaces any earlier value under
        // device_name.
        super.toJSON(object);
        object.put("device_name", deviceName);
    }
}
