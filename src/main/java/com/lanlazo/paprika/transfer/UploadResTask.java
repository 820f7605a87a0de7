package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.JsonWriter;

import com.lanlazo.paprika.transfer.storage.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadResTask extends UploadTask {
    public interface IOption extends UploadTask.IOption {
        /**
         * Returns thumbnail bytes for a file, or null for none; a provider is only used when it is
         * passed through setOptionValues.
         */
        byte[] getFileThumbnail(File file, int thumbnailWidth, int thumbnailHeight, String thumbnailType);
        Map<String, String> getSharedPaths();
    }

    public static class Option extends UploadTask.Option {
        public static final int SHARED_PATHS = 65537;
    }

    public static class Value extends UploadTask.Value {
        public static final int PEER_DEVICE_INFO = 65536;
        public static final int IS_REQUEST_INTERNAL_FILE = 65537;
    }

    /**
     * The requesting device as described by the req_device object of the download-info response;
     * any of its fields may be null.
     */
    public class DeviceInfo {
        private String profileName, deviceName, deviceId, osType;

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

    private DeviceInfo peerDevice;
    private Map<String, String> sharedPaths;
    private File cacheDir;
    private boolean listRequested;
    private IOption option;

    public UploadResTask(Context context, String key) {
        // Starts with no files; doRequest fills fileList from the server's answer for the key set
        // here.
        super(context, new File[0], Mode.DIRECT);
        super.key = key;
        this.cacheDir = new File(context.getCacheDir(), ".mydevice");

        if(!cacheDir.exists()) {
            // The directory is created up front so writeListFile can open its output files in it.
            cacheDir.mkdirs();
        }

        // default shared path
        String sharedDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "SendAnywhere";
        // SHARED_PATHS or setOptionValues replace this map as a whole rather than adding to it.
        sharedPaths = new HashMap<>();
        sharedPaths.put("SendAnywhere", sharedDir);
    }

    @Override
    protected String getAnalyticsCategory() {
        return listRequested ? "send_res_list" : "send_res";
    }

    /**
     * Writes the JSON listing of one remote path to a cache file and returns the names of all
     * listing files it created, deeper levels first and its own last. With depth above zero it
     * recurses into each subdirectory with depth - 1. Any failure while writing is printed and
     * swallowed and the name is still returned, so the caller may get a partial or empty listing
     * file.
     */
    private List<String> writeListFile(String path, int depth, int thumbnailWidth, int thumbnailHeight, String thumbnailType) {
        List<String> createdFiles = new ArrayList<>();
        String fileName = null;
        try {
            // URL-encoding turns the slashes of the path into %2F, so one path fits into a single
            // file name that is distinct per device id and path.
            fileName = String.format(".sa_list_%s_%s", authTokenValue.getDeviceId(), URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        FileOutputStream fs = null;
        try {
            File outFile = new File(cacheDir, fileName);
            fs = new FileOutputStream(outFile);
            JsonWriter w = new JsonWriter(new OutputStreamWriter(fs, "UTF-8"));
            w.beginObject();

            if(thumbnailType != null) {
                w.name("thumbnail_size_x").value(thumbnailWidth);
                w.name("thumbnail_size_y").value(thumbnailHeight);
                w.name("thumbnail_type").value(thumbnailType);
            }

            // The root lists only the shared folder names, each as "/" plus the name with type
            // dir, without times or sizes.
            if(path.equals("/")) {
                // shared contents

                w.name("type").value("root");

                w.name("file");
                w.beginArray();

                for(String entry : sharedPaths.keySet()) {
                    w.beginObject();
                    w.name("path").value("/" + entry);
                    w.name("type").value("dir");
                    w.endObject();
                }

                w.endArray();

            } else {
                File folder = new File(resolveSharedPath(path));
                // A path that resolves to something other than a directory yields an object with
                // no type and no file entries.
                if(folder.isDirectory()) {
                    w.name("type").value("dir");

                    File[] fileList = folder.listFiles();
                    if(fileList != null) {
                        // Directories sort before files, and within each group names use
                        // String.compareTo, so uppercase names come before lowercase ones.
                        Arrays.sort(fileList, new Comparator<File>() {
                            @Override
                            public int compare(File f0, File f1) {
                                boolean dir0 = f0.isDirectory();
                                boolean dir1 = f1.isDirectory();
                                if(dir0 == dir1)
                                    return f0.getName().compareTo(f1.getName());
                                else if(dir0)
                                    return -1;
                                else
                                    return 1;
                            }
                        });

                        w.name("file");
                        w.beginArray();

                        // Thumbnails are added only while the loop has run for less than 10
                        // seconds; later files are still listed, but without one.
                        long beginTime = System.currentTimeMillis();

                        for(File file : fileList) {
                            w.beginObject();

                            // Entry paths are built from the requested remote path, not the local
                            // folder, so the listing stays in the requester's namespace.
                            File remoteFile = new File(path, file.getName());

                            w.name("path").value(remoteFile.toString());
                            w.name("time").value(file.lastModified() / 1000);
                            if(file.isDirectory()) {
                                w.name("type").value("d");
                                if(depth > 0) {
                                    createdFiles.addAll(writeListFile(remoteFile.toString(), depth - 1, thumbnailWidth, thumbnailHeight, thumbnailType));
                                }
                            } else {
                                w.name("type").value("f");

                                w.name("size").value(file.length());

                                if(thumbnailType != null && option != null && (System.currentTimeMillis() - beginTime) < 10000L) {
                                    byte[] data = option.getFileThumbnail(file, thumbnailWidth, thumbnailHeight, thumbnailType);
                                    if(data != null) {
                                        w.name("thumbnail").value(Base64.encodeToString(data, Base64.NO_WRAP));
                                    }
                                }
                            }

                            w.endObject();
                        }

                        w.endArray();
                    }
                }
            }

            w.endObject();
            w.close();
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (fs != null) try { fs.close(); } catch (IOException ignored) { }
        }

        createdFiles.add(fileName);
        return createdFiles;
    }

    /**
     * Maps a remote path onto a shared folder: key SendAnywhere with value /sdcard/SendAnywhere
     * turns /SendAnywhere/docs into /sdcard/SendAnywhere/docs. Returns null when no key matches or
     * the result leaves its folder; if several keys match, the last one in map order wins.
     */
    private String resolveSharedPath(String remotePath) {
        String localPath = null;

        for(Map.Entry<String, String> entry : sharedPaths.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Requiring the exact name or a following slash stops a key "Send" from matching
            // "/SendAnywhere".
            if(remotePath.equals("/" + key) || remotePath.startsWith("/" + key + "/")) {
                String candidate = value + remotePath.substring(key.length() + 1);
                if(isWithin(new File(value), new File(candidate))) {
                    localPath = candidate;
                }
            }
        }

        return localPath;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the separator added to the prefix keeps
     * /a/bc from counting as inside /a/b; a path that cannot be made canonical counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected final void doRequest() throws TaskException, IOException, JSONException {
        JSONObject params = new JSONObject();
        // The key is URL-encoded because it becomes a path segment of the request URL.
        String encodedKey = URLEncoder.encode(key, "UTF-8");
        JSONObject response = session.requestObjectWithExtras(new URL(apiUrl, "mydevice/download/info/" + encodedKey), params);

        // fileList is rebuilt only when the response names files; otherwise it is left as it was.
        if(!response.isNull("file")) {
            JSONArray fileArray = response.getJSONArray("file");
            fileList = new ArrayList<>();

            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject data = (JSONObject) fileArray.get(i);
                String path = data.optString("path", null);

                // The size defaults to 64x64, but thumbnails are only made when thumbnail_type is
                // present.
                int thumbnailWidth = data.optInt("thumbnail_size_x", 64);
                int thumbnailHeight = data.optInt("thumbnail_size_y", 64);
                String thumbnailType = data.optString("thumbnail_type", null);

                if(path.startsWith("list://")) {
                    // Depth 0 lists only the named folder; each listing file is then sent like an
                    // ordinary file and is marked for deletion when the process exits.
                    List<String> listFiles = writeListFile(path.substring("list://".length()), 0, thumbnailWidth, thumbnailHeight, thumbnailType);

                    for (String listFile : listFiles) {
                        File inFile = new File(cacheDir, listFile);
                        inFile.deleteOnExit();
                        Uri inUri = Uri.fromFile(inFile);
                        fileList.add(new FileEntry(inUri, listFile, FileHelper.getLength(context, inUri), FileHelper.getLastModified(context, inUri) / 1000));
                    }

                    listRequested = true;
                } else {
                    fileList.addAll(collectFiles(context, new File(resolveSharedPath(path)), null));
                }
            }
        }

        if(response.has("req_device")) {
            JSONObject deviceData = response.getJSONObject("req_device");
            peerDevice = new DeviceInfo(
                    deviceData.optString("profile_name", null),
                    deviceData.optString("device_name", null),
                    deviceData.optString("device_id", null),
                    deviceData.optString("os_type", null));
        }

        // The base upload runs last, once fileList and peerDevice are in place.
        super.doRequest();
    }

    @Override
    public Object getValue(int type) {
        switch(type) {
            case Value.PEER_DEVICE_INFO:
                return peerDevice;
            case Value.IS_REQUEST_INTERNAL_FILE:
                return listRequested;
            default:
                return super.getValue(type);
        }
    }

    @Override
    public void setOption(int type, Object value) {
        // Base options are applied first; any type other than SHARED_PATHS leaves sharedPaths as
        // it was.
        super.setOption(type, value);
        switch(type) {
            case Option.SHARED_PATHS:
                sharedPaths = (Map<String, String>)value;
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption values) {
        super.setOptionValues(values);
        // Values that do not implement this class's IOption leave option and sharedPaths
        // unchanged, and while option is null no thumbnails are produced.
        if(values instanceof IOption) {
            IOption resOption = (IOption) values;
            sharedPaths = resOption.getSharedPaths();
            option = resOption;
        }
    }
}
