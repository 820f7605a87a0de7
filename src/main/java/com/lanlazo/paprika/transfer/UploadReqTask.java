/*
 * Asks the server to set up a direct upload of the given files to another device's destination
 * folder, then hands over to UploadTask for the transfer. doRequest sends the peer id, the
 * destination directory and each file's name and size to mydevice/upload. It stores the returned
 * key in the inherited key field before calling super.doRequest, because the base upload runs with
 * that key.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadReqTask extends UploadTask {
    private String targetDeviceId;
    private String destDir;

    public UploadReqTask(Context context, String targetDeviceId, File[] files, String destDir) {
        super(context, files, Mode.DIRECT);
        this.targetDeviceId = targetDeviceId;
        this.destDir = destDir;
    }

    public UploadReqTask(Context context, String targetDeviceId, List<FileInfo> files, String destDir) {
        super(context, files, Mode.DIRECT);
        this.targetDeviceId = targetDeviceId;
        this.destDir = destDir;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "send_req";
    }

    @Override
    protected final void doRequest() throws TaskException, IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("peer_device_id", targetDeviceId);
        params.put("dest_dir", destDir);

        JSONArray fileArray = new JSONArray();
        for(FileInfo fileInfo : fileList) {
            JSONObject file = new JSONObject();
            file.put("path", fileInfo.getFileName());
            file.put("size", fileInfo.getLength());
            fileArray.put(file);
        }
        params.put("file", fileArray);

        JSONObject response = session.requestObjectWithExtras(new URL(apiUrl, "mydevice/upload"), params);
        // A response without a key leaves key null instead of throwing.
        key = response.optString("key", null);

        super.doRequest();
    }
}
