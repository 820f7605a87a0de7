/*
 * Downloads files for a key into a destination directory named by the server, which must map into
 * one of the configured shared folders. doRequest fetches upload info for the key, resolves its
 * dest_dir through sharedPaths into downloadPath, records the requesting device's details, and
 * then runs the parent request. doTransfer retries the parent transfer while the key does not yet
 * exist. The shared-folder map starts with one default entry, can be replaced through setOption or
 * setOptionValues, and the peer details are read back through getValue.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResTask extends DownloadTask {
    /**
     * Maps a folder name, as it appears in the first segment of a server path, to a local parent
     * directory.
     */
    private Map<String, String> sharedPaths = new HashMap<>();
    private DeviceInfo peerDeviceInfo;

    public DownloadResTask(Context context, String key) {
        super(context, key);
        sharedPaths.put("SendAnywhere", defaultDownloadDir().getPath());
    }

    /**
     * With {"Docs":"/sdcard/Docs"}, "/Docs/a/b" becomes "/sdcard/Docs/a/b" and "/Docs" becomes
     * "/sdcard/Docs", while "/Docsx" matches nothing. Returns null when no entry matches or the
     * result would leave its parent.
     */
    private String resolvePath(String path) {
        String destPath = null;
        for (Map.Entry<String, String> entry : sharedPaths.entrySet()) {
            String name = entry.getKey();
            String parent = entry.getValue();

            if (path.equals("/" + name) || path.startsWith("/" + name + "/")) {
                String candidate = parent + path.substring(name.length() + 1);
                // Rejects candidates such as "/Docs/../x" whose canonical form falls outside the
                // shared parent. If several entries match, the last one iterated wins, in HashMap
                // order.
                if (isWithin(new File(parent), new File(candidate))) {
                    destPath = candidate;
                }
            }
        }
        return destPath;
    }

    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Adding the separator stops "/sdcard/Docs2" from counting as inside "/sdcard/Docs",
            // and the equality test admits the base itself.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            // Paths that cannot be canonicalized are treated as outside.
            return false;
        }
    }

    @Override
    protected final void doRequest() throws TaskException, IOException, JSONException {
        final String API_GET_UPLOAD_INFO = "mydevice/upload/info";
        JSONObject json = new JSONObject();
        // The key is URL-encoded without replacing "+", so a space is sent as +. The request body
        // is an empty JSON object.
        JSONObject resp = session.requestObjectWithExtras(new URL(apiUrl, API_GET_UPLOAD_INFO + "/" + URLEncoder.encode(key, "UTF-8")), json);
        final String DEST_DIR = "dest_dir";
        String destDir = resp.optString(DEST_DIR, null);
        // Without dest_dir the download path stays as already set. A dest_dir that resolves
        // nowhere fails the task with ERROR_FILE_NO_DOWNLOAD_PATH.
        if (destDir != null) {
            final String fullDir = resolvePath(destDir);
            if (fullDir == null) throw new TaskException(DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH, "No shared path for " + destDir);
            downloadPath = Uri.fromFile(new File(fullDir));
        }
        final String KEY_REQ_DEVICE = "req_device";
        if (resp.has(KEY_REQ_DEVICE)) {
            JSONObject deviceInfo = resp.getJSONObject(KEY_REQ_DEVICE);
            final String KEY_PROFILE_NAME = "profile_name";
            final String KEY_DEVICE_NAME = "device_name";
            final String KEY_DEVICE_ID = "device_id";
            final String KEY_OS_TYPE = "os_type";
            // Uses the nested DeviceInfo below, which shadows the package's DeviceInfo and keeps
            // only four string fields; absent keys become null.
            peerDeviceInfo = new DeviceInfo(
                    deviceInfo.optString(KEY_PROFILE_NAME, null),
                    deviceInfo.optString(KEY_DEVICE_NAME, null),
                    deviceInfo.optString(KEY_DEVICE_ID, null),
                    deviceInfo.optString(KEY_OS_TYPE, null));
        }
        super.doRequest();
    }

    @Override
    public final boolean requiresLogin() {
        return true;
    }

    @Override
    protected final void doTransfer() {
        try {
            // ERROR_NO_EXIST_KEY waits one second and retries, up to 10 attempts in all; the last
            // one propagates, as do other errors, and cancelling stops the loop.
            for (int i = 0; i < 10; ++i) {
                if (isCancelled.get()) break;
                try {
                    // keeps the TaskException handler below reachable for the compiler
                    if (false) {
                        throw (TaskException) null;
                    }
                    super.doTransfer();
                    break;
                } catch (TaskException e) {
                    if (e.errorCode == DetailedState.ERROR_NO_EXIST_KEY && i < 9) {
                        waitSeconds(1);
                    } else {
                        throw e;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void setOption(int type, Object option) {
        super.setOption(type, option);
        switch (type) {
            case Option.SHARED_PATHS:
                // The option replaces the whole map, so the default entry survives only if the
                // caller includes it.
                sharedPaths = (Map<String, String>) option;
                break;

        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption o) {
        super.setOptionValues(o);
        if (o instanceof IOption) {
            // Also replaces the map wholesale, with whatever getSharedPaths returns.
            sharedPaths = ((IOption) o).getSharedPaths();
        }
    }

    @Override
    public Object getValue(int type) {
        switch (type) {
            case Value.PEER_DEVICE_INFO:
                // Stays null until doRequest has seen a req_device entry.
                return peerDeviceInfo;
        }
        return super.getValue(type);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "recv_res";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class Option extends BaseTask.CommonOption {
        public static final int SHARED_PATHS = 0x00010000;
    }

    public interface IOption extends DownloadTask.IOption {
        public Map<String, String> getSharedPaths();
    }

    public static class Value extends DownloadTask.Value {
        public static final int PEER_DEVICE_INFO = 0x00010000;
    }

    /**
     * A non-static inner class, so each instance holds a reference to the enclosing task.
     */
    public class DeviceInfo {
        private String profileName;
        private String deviceName;
        private String deviceId;
        private String osType;

        public DeviceInfo(String profileName, String deviceName, String deviceId, String osType) {
            this.profileName = profileName;
            this.deviceName = deviceName;
            this.deviceId = deviceId;
            this.osType = osType;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getOSType() {
            return osType;
        }

        public String getProfileName() {
            return profileName;
        }
    }
}
