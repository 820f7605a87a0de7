/*
 * Base request parameter that writes the device's OS type, "android" unless changed, into a JSON
 * object under "os_type".
 */
package com.lanlazo.paprika.transfer.local;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiParam {
    public static final String OS_ANDROID = "android";

    public String osType = OS_ANDROID;

    public void toJSON(JSONObject object) throws JSONException {
        object.put("os_type", osType);
    }
}
