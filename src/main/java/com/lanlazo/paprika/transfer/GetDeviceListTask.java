/*
 * Fetches the signed-in user's devices from "user/device/list". The "device" array is turned into
 * DeviceInfo objects, each given the includeCurrent flag, and getValue returns them under
 * SHARE_DEVICE_INFO.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceListTask extends AuthBaseTask {
    private DeviceInfo[] devices;
    private boolean includeCurrent;

    public static class Value extends BaseTask.Value {
        public static final int SHARE_DEVICE_INFO = 0x0100;
    }

    @Override
    protected final void doRequest() throws IOException, JSONException {
        URL url = new URL(apiUrl, "user/device/list");
        JSONObject object = session.requestObjectWithExtras(url, null);
        // Reset first so a reply with a missing or null "device" field leaves the value null
        // rather than a previous list.
        devices = null;
        if (!object.isNull("device")) {
            JSONArray jsonDevices = object.getJSONArray("device");
            devices = new DeviceInfo[jsonDevices.length()];
            for (int i = 0; i < jsonDevices.length(); i++) {
                JSONObject deviceObject = (JSONObject)jsonDevices.get(i);
                devices[i] = new DeviceInfo(deviceObject, includeCurrent);
            }
        }
    }

    @Override
    public final boolean requiresLogin() {
        return true;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "task_get_device_list";
    }

    @Override
    public Object getValue(int valueId) {
        switch (valueId) {
            case Value.SHARE_DEVICE_INFO:
                return devices;
            default:
                return super.getValue(valueId);
        }
    }

    public GetDeviceListTask(Context context, boolean includeCurrent) {
        super(context);
        this.includeCurrent = includeCurrent;
    }
}
