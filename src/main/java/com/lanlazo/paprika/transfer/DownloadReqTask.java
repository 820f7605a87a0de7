/*
 * Downloads files from one of the user's own devices. doRequest first asks the API for a transfer
 * key covering the given paths on the target device, then hands off to the parent request.
 * doTransfer repeats the parent transfer while the key is not yet available, backing off between
 * attempts, and login is required.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReqTask extends DownloadTask {
    private String targetDeviceId;
    private String[] paths;

    public DownloadReqTask(Context context, String targetDeviceId, String[] paths) {
        this(context, targetDeviceId, paths, null);
    }

    public DownloadReqTask(Context context, String targetDeviceId, String[] paths, Uri localPath) {
        // The key starts empty and is replaced by requestDownloadKey during doRequest.
        super(context, "", localPath);
        this.targetDeviceId = targetDeviceId;
        this.paths = paths;
    }

    /**
     * Paths ["/a","/b"] are sent as {"peer_device_id":id,"file":[{"path":"/a"},{"path":"/b"}]},
     * and a response without "key" leaves key null.
     */
    protected void requestDownloadKey() throws IOException, JSONException {
        final String MYDEVICE_DOWNLOAD = "mydevice/download";
        JSONObject json = new JSONObject();
        json.put("peer_device_id", targetDeviceId);
        JSONArray f = new JSONArray();
        for (String path: paths) {
            JSONObject p = new JSONObject();
            p.put("path", path);
            f.put(p);
        }
        json.put("file", f);
        JSONObject resp = session.requestObjectWithExtras(new URL(apiUrl, MYDEVICE_DOWNLOAD), json);
        key = resp.optString("key", null);
    }

    @Override
    protected final void doRequest() throws TaskException, IOException, JSONException {
        // The key must exist before the parent request runs, so it is fetched first.
        requestDownloadKey();
        super.doRequest();
    }

    @Override
    public final boolean requiresLogin() {
        return true;
    }

    @Override
    protected final void doTransfer() {
        try {
            // Captured once before the loop, so the time limit covers all attempts together.
            long startTime = System.currentTimeMillis();
            // ERROR_NO_EXIST_KEY is retried for up to 60 seconds and at most 100 attempts; other
            // errors propagate. Attempts 0–4 wait 200 ms, 5–9 wait 1 s, and later ones 5 s. The
            // first ten take about 1 + 5 = 6 s, leaving roughly 11 more tries. Cancelling ends with
            // ERROR_NO_EXIST_KEY.
            for (int i = 0; i < 100; ++i) {
                if (isCancelled.get()) break;

                int delay;
                // A delay of 0 stands for the short 200 ms sleep, while 1 and 5 are whole seconds
                // passed to waitSeconds.
                if (i < 5) {
                    delay = 0;
                } else if (i < 10) {
                    delay = 1;
                } else {
                    delay = 5;
                }
                if (delay == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    waitSeconds(delay);
                }

                try {
                    // keeps the TaskException handler below reachable for the compiler
                    if (false) {
                        throw (TaskException) null;
                    }
                    super.doTransfer();
                    return;
                } catch (TaskException e) {
                    if (e.errorCode == DetailedState.ERROR_NO_EXIST_KEY) {
                        // Elapsed time includes the time spent inside super.doTransfer itself, not
                        // only the waits.
                        if ((System.currentTimeMillis() - startTime) <= 60000) {
                            continue;
                        }
                        break;
                    }
                    throw e;
                }
            }
            // Reached by every exit from the loop that is neither a success nor a different error.
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "recv_req";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
