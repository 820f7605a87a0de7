/*
 * Drives one transfer through a state exchange with a server. Each updateState call posts the
 * session key, the event, the local file list, mode flags and the black list to the server address
 * joined with recv, query or send, chosen by the constructor. The JSON reply replaces files,
 * state, the retry and parallel settings, and possibly the key and peer id. A transfer state
 * creates a new QueuedTransfer controller. sentBytes keeps per-file progress across replies,
 * disconnect and cancel also cancel the controller, and the speed limit is stored so later
 * controllers start with it.
 */
package com.lanlazo.paprika.transfer.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanlazo.paprika.transfer.local.ApiParam;
import com.lanlazo.paprika.transfer.protocol.HttpServerTransfer;
import com.lanlazo.paprika.transfer.protocol.ParallelTransfer;
import com.lanlazo.paprika.transfer.protocol.QueuedTransfer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferSession extends ApiClient {
    private Context context;
    private String transferType;

    public QueuedTransfer controller;
    public boolean failed;
    public boolean cancelledByPeer;
    protected FileInfo[] localFiles;

    public String peerDeviceId;
    public Set<String> blackList = new HashSet<>();
    public RemoteFile[] files;
    public String state;
    public int mode = TransferMode.ACTIVE;
    /**
     * Per-file bytes already sent, aligned by index with files; updateState resizes it to each new
     * file list.
     */
    public long[] sentBytes = new long[0];
    public long elapsedTime;
    public boolean parallelTransfer;
    public int parallelNumber;
    public boolean noRetry;
    public boolean direct;

    private URL serverUrl;
    private String transferKey;
    public boolean cancelled;

    /**
     * Set at the first transfer reply while no controller exists, and used to compute elapsedTime
     * on complete.
     */
    private long startTimeMillis;
    private long speedLimit;

    public TransferSession(Context context, String key) {
        this(context, key, false);
    }

    /**
     * query true selects the query endpoint, false the recv endpoint; the constructor that takes
     * local files picks send.
     */
    public TransferSession(Context context, String key, boolean query) {
        this.context = context;
        this.transferKey = key;
        this.transferType = query ? "query" : "recv";
    }
    public TransferSession(Context context, String key, FileInfo[] files) {
        this.context = context;
        this.transferKey = key;
        this.transferType = "send";
        this.localFiles = files;
    }

    /**
     * name is required, and getString throws JSONException without it; missing size and sent
     * become -1 and missing time 0. Each element must be an object, or the cast fails.
     */
    private RemoteFile[] parseFiles(JSONArray array) throws JSONException {
        RemoteFile[] result = new RemoteFile[array.length()];

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            String url = obj.optString("url", null);
            String name = obj.getString("name");

            if (url != null) {
                if (url.contains("{SERVER_IP}")) {
                    String ip;
                    if (this.serverUrl.getPort() != -1) {
                        ip = this.serverUrl.getHost() + ":" + this.serverUrl.getPort();
                    } else {
                        ip = this.serverUrl.getHost();
                    }
                    url = url.replace("{SERVER_IP}", ip);
                } else if(url.contains("{SERVER_ONLY_IP}")) {
                    String ip = this.serverUrl.getHost();
                    url = url.replace("{SERVER_ONLY_IP}", ip);
                }

            }

            long size = obj.optLong("size", -1);
            long sent = obj.optLong("sent", -1);
            long time = obj.optLong("time", 0);

            result[i] = new RemoteFile(name, url, size, sent, time);

        }

        return result;
    }

    /**
     * Null before any reply carried files; an index outside the list throws
     * ArrayIndexOutOfBoundsException.
     */
    public final RemoteFile getFile(int index) {
        if (files != null) {
            return files[index];
        }
        return null;
    }

    @Override
    public final void disconnect() {
        // Closing the request first, then cancelling the controller, stops both the state exchange
        // and any running data copy.
        super.disconnect();
        if (controller != null) {
            controller.cancel();
        }
    }

    /**
     * Kept on the session so a controller created by a later transfer reply receives it too.
     */
    public final void setSpeedLimit(long speedLimit) {
        this.speedLimit = speedLimit;
        if (controller != null) {
            controller.setSpeedLimit(this.speedLimit);
        }
    }

    public void requestState(String event) throws IOException, JSONException {
        requestStateWithCause(event, null);
    }

    /**
     * Null event means "transfer". Each reply replaces files, state, noRetry, parallel settings
     * and may replace transferKey and the controller.
     */
    public void updateState(String event, String cause, ApiParam apiParam) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("key", transferKey);
        params.put("parallel_transfer",parallelTransfer);
        if (event == null)
            event = "transfer";
        params.put("state", event);
        if (!TextUtils.isEmpty(cause)) {
            params.put("cause", cause);
        }
        if (authToken != null) {
            params.put("device_id", authToken.getDeviceId());
        }
        if (direct) {
            params.put("mode", "direct");
        }
        // no_retry is sent only when true, and each reply then overwrites noRetry.
        if (noRetry) {
            params.put("no_retry", noRetry);
        }

        if (localFiles != null) {
            JSONArray files = new JSONArray();

            for (FileInfo info : localFiles) {
                JSONObject file = new JSONObject();
                file.put("name", info.name);
                file.put("size", info.size);
                file.put("time", info.time);
                files.put(file);
            }

            params.put("file", files);
        }

        // black_list is sent only when non-empty.
        if (blackList.size() > 0) {
            JSONArray array = new JSONArray();
            for(String deviceId : blackList) {
                array.put(deviceId);
            }
            params.put("black_list", array);
        }

        URL url = new URL(this.serverUrl, this.transferType);
        JSONObject result = requestObjectWithExtras(url, params, apiParam);

        // A reply without file clears files, so fileCount becomes 0, while sentBytes and mode keep
        // their old values.
        files = null;
        if (!result.isNull("file")) {
            JSONArray fileArray = result.getJSONArray("file");
            files = parseFiles(fileArray);

            // copyOf pads new entries with 0 and drops extra ones, then each entry takes the lower
            // of local and server progress. Example: local [500, 0] and server sent [300, 900, 40]
            // give [500, 0, 0], then [300, 0, 0].
            sentBytes = Arrays.copyOf(sentBytes, files.length);
            for (int i = 0; i < sentBytes.length; i++) {
                sentBytes[i] = Math.min(sentBytes[i], files[i].sentBytes);
            }
            if (fileArray.length() > 0) {
                mode = result.optBoolean("passive", false) ? TransferMode.PASSIVE : TransferMode.ACTIVE;

                // The raw JSON is checked rather than files, because parseFiles has already
                // replaced the placeholder there; a first URL with {SERVER_IP} overrides passive.
                String firstUrl = ((JSONObject) fileArray.get(0)).optString("url", "");

                if (firstUrl.contains("{SERVER_IP}")) {
                    mode = TransferMode.SERVER_IP;
                }
            }
        }

        state = result.optString("state", null);
        noRetry = result.optBoolean("no_retry", false);
        parallelTransfer = result.optBoolean("parallel_transfer", false);
        // parallel_number falls back to 5 when the reply leaves it out.
        parallelNumber = result.optInt("parallel_number", 5);

        if (result.has("key")) {
            transferKey = result.getString("key");
        }

        if (result.has("peer_device_id")) {
            peerDeviceId = result.getString("peer_device_id");
        }

        // Each flag is true only when the server reports fail or cancel and this call did not send
        // that same event; sending cancel and getting cancel back leaves cancelledByPeer false.
        failed = !("fail".equals(event)) && "fail".equals(state);
        cancelledByPeer = !("cancel".equals(event)) && "cancel".equals(state);

        // Every transfer reply creates a new controller, HttpServerTransfer for passive mode and
        // ParallelTransfer otherwise, but the start time is taken only when no controller existed.
        if ("transfer".equals(state)) {
            if (controller == null)
                startTimeMillis = System.currentTimeMillis();

            if (mode == TransferMode.PASSIVE) {
                controller = new HttpServerTransfer(context);
            } else {
                controller = new ParallelTransfer(context);
            }
            controller.setSpeedLimit(speedLimit);
        } else if ("complete".equals(state)) {
            elapsedTime = System.currentTimeMillis() - startTimeMillis;
        } else if ("cancel".equals(state) || "fail".equals(state)) {
            // After this a later disconnect or setSpeedLimit no longer reaches a controller.
            controller = null;
        }
    }

    public final void setLocalFiles(FileInfo[] localFiles) {
        this.localFiles = localFiles;
    }

    public final void cancel() {
        cancelled = true;
        // This is the overridden disconnect, so the controller is cancelled as well.
        disconnect(); // close connection to stop request in progress.
    }

    /**
     * A malformed url is only logged, and the previous serverUrl stays in use.
     */
    public final void setServerUrl(String url) {
        try {
            this.serverUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(getClass().getName(), "Wrong url: " + url);
        }
    }
    public final void requestStateWithCause(String event, String cause) throws IOException, JSONException {
        // A fresh ApiParam is passed, so its fields are added to every state request.
        updateState(event, cause, new ApiParam());
    }

    public final int fileCount() {
        return files == null ? 0 : files.length;
    }

    public static final class TransferMode {
        public static final int ACTIVE = 1;
        public static final int PASSIVE = 2;
        public static final int SERVER_IP = 3;
        private static final int[] VALUES = {ACTIVE, PASSIVE, SERVER_IP};

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    public static class FileInfo {
        public final String name;
        public final long size;
        public final long time;

        public FileInfo(String name, long size, long time) {
            this.name = name;
            this.size = size;
            this.time = time;
        }
    }

    public static final class RemoteFile extends FileInfo {
        public final String url;
        public final long sentBytes;

        public RemoteFile(String name, String url, long size, long sentBytes, long time) {
            super(name, size, time);
            this.url = url;
            this.sentBytes = sentBytes;
        }

        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof RemoteFile))
                return false;

            RemoteFile file = (RemoteFile)obj;
            // hashCode is not overridden to match this equals.
            return Objects.equals(this.url, file.url)
                    && this.name.equals(file.name)
                    && this.size == file.size
                    && this.sentBytes == file.sentBytes
                    && this.time == file.time;
        }
    }
}
