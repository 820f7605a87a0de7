/*
 * Decides whether the app must be updated before it keeps working with the server. It uses the
 * device-update response held by AuthBaseTask, and calls updateDevice() first if none is held yet.
 * An explicit need_update flag wins; otherwise the local DeviceInfo.version is compared part by
 * part with required_version. The result, the update message and the device name are kept for
 * getValue, and a needed update fails the task with ERROR_NEED_UPDATE.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.local.DeviceInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceTask extends AuthBaseTask {
    public UpdateDeviceTask(Context context) {
        super(context);
    }

    /**
     * Stays null when the response has neither need_update nor both version strings; then
     * doRequest does not fail and IS_UPDATE_REQUIRED reports null.
     */
    private Boolean needUpdate;
    private String updateMessage;
    private String deviceName;

    @Override
    protected final void doRequest() throws IOException, JSONException, TaskException {

        if(deviceUpdateResponse == null) {
            updateDevice();
        }

        String localVersion = DeviceInfo.version;
        String requiredVersion = deviceUpdateResponse.optString("required_version", null);
        if(deviceUpdateResponse.has("need_update")) {
            needUpdate = deviceUpdateResponse.getBoolean("need_update");
        } else if(localVersion != null && requiredVersion != null) {
            int local = 0;
            int remote = 0;

            // Characters other than digits and dots are dropped before splitting, so "1.2.0-beta"
            // becomes the parts 1, 2 and 0.
            String[] localVerElm = localVersion.replaceAll("[^0-9.]*", "").split("\\.");
            String[] remoteVerElm = requiredVersion.replaceAll("[^0-9.]*", "").split("\\.");

            // Skips the leading parts that both versions share as text; both indexes move together
            // and stop on the first part that differs.
            while (local < localVerElm.length && remote < remoteVerElm.length) {
                if (localVerElm[local].equals(remoteVerElm[remote])) {
                    local++;
                    remote++;
                } else {
                    break;
                }
            }

            // a local version with fewer parts than the required one counts as older
            int version = -1;
            if (local < localVerElm.length && remote < remoteVerElm.length) {
                // The first differing part is compared as a number, not as text, so "1.10" against
                // "1.9" compares 10 with 9, giving 1 and no update.
                version = Integer.valueOf(localVerElm[local]).compareTo(Integer.valueOf(remoteVerElm[remote]));
            } else if (localVerElm.length >= remoteVerElm.length) {
                version = localVerElm.length == remoteVerElm.length ? 0 : 1;
            }

            needUpdate = version < 0;
        }

        updateMessage = deviceUpdateResponse.optString("update_message", null);
        deviceName = deviceUpdateResponse.optString("device_name", null);

        // The message and name are stored before this throw, so callers can still read them after
        // the task fails.
        if(needUpdate != null && needUpdate) {
            throw new TaskException(DetailedState.ERROR_NEED_UPDATE);
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "task_update_device";
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_NEED_UPDATE = 522;
    }

    public static class Value extends BaseTask.Value {
        public static final int IS_UPDATE_REQUIRED = 256;
        public static final int UPDATE_MESSAGE = 257;
        public static final int DEVICE_NAME = 258;
    }

    @Override
    public Object getValue(int type) {
        switch(type) {

            case Value.IS_UPDATE_REQUIRED:
                return needUpdate;
            case Value.UPDATE_MESSAGE:
                return updateMessage;
            case Value.DEVICE_NAME:
                return deviceName;
            default:
                return super.getValue(type);
        }
    }

    @Override
    public String stateToString(int state) {
        switch(state) {
            case DetailedState.ERROR_NEED_UPDATE:
                return "ERROR_NEED_UPDATE";
            default:
                return super.stateToString(state);
        }
    }
}
