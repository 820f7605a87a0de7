/*
 * Receives files for a transfer key into a download folder. run picks the folder, setupSessions
 * checks storage and tests whether names with special characters can be created, and doTransfer
 * looks the key up on the API to learn the server, peer and mode. updateSessionState then builds
 * the per-file state array from the session's file list. Each file is written to a temp name
 * beside its final name and renamed in onFileComplete, so resume decisions read temp-file lengths.
 * Storage failures become dedicated error codes, and runSession marks those sessions as not to be
 * retried.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.lanlazo.paprika.transfer.local.LocalInfo;
import com.lanlazo.paprika.transfer.protocol.BaseTransfer;
import com.lanlazo.paprika.transfer.request.TransferSession;
import com.lanlazo.paprika.transfer.storage.FileHelper;
import com.lanlazo.paprika.transfer.storage.HashUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download side of a transfer; the files array inherited from TransferTask holds one
 * DownloadFileState per remote file, in the session's file order.
 */
public class DownloadTask extends TransferTask {
    /**
     * Option ids accepted by setOption; the value passed for each must be a Boolean, except
     * DOWNLOAD_PATH, which takes a Uri.
     */
    public static class Option extends TransferTask.Option {
        public static final int IS_RENAME_OF_DUPLICATED = 0x1001;
        public static final int IS_RESUME_OF_INCOMPLETED = 0x1002;
        public static final int IS_PRESERVE_ORIGINAL_TIMESTAMP = 0x1003;
        public static final int DOWNLOAD_PATH = 0x1004;
    }

    /**
     * Supplies every download option at once to setOptionValues, replacing values set one by one
     * through setOption.
     */
    public interface IOption extends TransferTask.IOption {
        boolean isRenameOfDuplicated();
        boolean isResumeOfIncompleted();
        boolean isPreserveOriginalTimeStamp();
        Uri getDownloadPath();
    }

    /**
     * Download-specific detailed error codes; stateToString names all five, and getErrorName
     * groups the three storage ones.
     */
    public static class DetailedState extends TransferTask.DetailedState {
        public static final int ERROR_NO_EXIST_KEY = 532;
        public static final int ERROR_FILE_NO_DOWNLOAD_PATH = 533;
        public static final int ERROR_FILE_NO_DISK_SPACE = 534;
        public static final int ERROR_FILE_DISK_NOT_MOUNTED = 535;
        public static final int ERROR_LINK_SHARING_KEY = 536;
    }

    public static class Value extends TransferTask.Value {
        public static final int LINK_SHARING_TERMS_URL = 0x1000;
    }

    /**
     * Per-file state whose data is first written to a temp Uri and only renamed to the real file
     * when complete.
     */
    public final class DownloadFileState extends FileState {
        /**
         * Temp location for this file, set by init; every resume and size check in
         * updateSessionState reads this Uri rather than the final file.
         */
        private Uri fileUri;
        private boolean excluded;

        @Override
        final Uri getTempFile() {
            return fileUri;
        }

        @Override
        final synchronized void init(Context context, Uri file, String pathName, long transferredSize, long totalSize, long modifiedTime) {
            super.init(context, file, pathName, transferredSize, totalSize, modifiedTime);
            if (FileHelper.getFileName(context, file).length() + 13/* .sendanywhere */ > 255) {
                Uri parent = FileHelper.getParentUri(context, file);
                String tempPathName = HashUtil.md5Hex(FileHelper.getFileName(context, file)) + ".sendanywhere";
                fileUri = FileHelper.childUri(context, parent, tempPathName);
            } else {
                fileUri = Uri.parse(file.toString() + ".sendanywhere");
            }
        }

        DownloadFileState(Context context, Uri file, String pathName, long transferredSize, long totalSize, long modifiedTime, boolean excluded) {
            super(context, file, pathName, transferredSize, totalSize, modifiedTime);
            this.excluded = excluded;
        }

        @Override
        public final boolean isExcluded() {
            return excluded;
        }
    }

    /**
     * Folder given to the constructor; when non-null, run uses it in place of any DOWNLOAD_PATH
     * option.
     */
    protected Uri initialUri;
    protected Uri downloadPath;
    protected boolean preserveTimestamp = true;
    protected boolean resumeIncomplete = true;
    protected boolean renameDuplicated = true;
    /**
     * Set by setupSessions when the download folder refuses a file name containing a special
     * character; received names are then passed through sanitizeFileName.
     */
    protected boolean useDotFile = false;
    private String termsUrl;
    /**
     * Optional filter: only the remote files whose wanted name is in this list, or that match
     * filterPattern, are received; the rest are marked excluded.
     */
    private String[] filterNames;
    private Pattern filterPattern;

    public DownloadTask(Context context, String key, Uri path) {
        super(context);
        this.key = key;
        this.initialUri = path;
    }

    public DownloadTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    public DownloadTask(Context context, String key, String[] filterNames) {
        super(context);
        this.key = key;
        this.filterNames = filterNames;
    }

    public DownloadTask(Context context, String key, Pattern pattern) {
        super(context);
        this.key = key;
        this.filterPattern = pattern;
    }

    /**
     * Tells uniqueFileName whether a candidate name can be used. A file that already has the full
     * size counts as reusable when resuming is on. Otherwise an existing file blocks the name when
     * renaming is on, as does any file state already holding that path name.
     */
    private boolean needsDownload(String fileName, long totalSize) {
        Uri file = FileHelper.childUri(context, downloadPath, fileName);
        if (resumeIncomplete && FileHelper.exists(context, file) && FileHelper.getLength(context, file) == totalSize) {
            return true;
        }
        if (renameDuplicated && FileHelper.exists(context, file)) {
            return false;
        }
        if (files != null) {
            for (FileState state : files) {
                if (state != null && fileName.equals(state.getPathName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Also turns tabs into spaces and keeps "/", so subfolders survive; for example "a:b\t.txt"
     * becomes "a_b .txt".
     */
    protected static String sanitizeFileName(String filename) {
        // Special character will be replaced with an underscore(_).
        filename = filename.replaceAll("[\\\\?:*\"><|]", "_");
        return filename.replaceAll("\t", " ");
    }

    // Keeps a received path name relative to the download folder by dropping empty, "." and ".." segments.
    private static String normalizePathName(String pathName) {
        StringBuilder builder = new StringBuilder();
        for (String segment : pathName.split("/")) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) continue;
            if (builder.length() > 0) builder.append('/');
            builder.append(segment);
        }
        // Example: "a/../b//c" gives "a/b/c", while "../.." leaves nothing and falls back to "_".
        return builder.length() > 0 ? builder.toString() : "_";
    }

    /**
     * Fallback folder on external storage, used by run when neither a constructor path nor a
     * DOWNLOAD_PATH option is set.
     */
    protected static File defaultDownloadDir() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SendAnywhere");
    }

    @Override
    public Object getValue(int valueId) {
        switch (valueId) {
            case Value.LINK_SHARING_TERMS_URL:
                return termsUrl;
            default:
                return super.getValue(valueId);
        }
    }

    @Override
    public final String getErrorName(int code) {
        switch (code) {
            case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
            case DetailedState.ERROR_FILE_NO_DISK_SPACE:
            case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                return "FILE_ACCESS_ERROR";
            default:
                return super.getErrorName(code);
        }
    }

    @Override
    public void setOption(int optId, Object value) {
        super.setOption(optId, value);
        switch (optId) {
            case Option.IS_RESUME_OF_INCOMPLETED:
                resumeIncomplete = (boolean) value;
                break;
            case Option.IS_RENAME_OF_DUPLICATED:
                renameDuplicated = (boolean) value;
                break;
            case Option.DOWNLOAD_PATH:
                downloadPath = (Uri) value;
                break;
            case Option.IS_PRESERVE_ORIGINAL_TIMESTAMP:
                preserveTimestamp = (boolean) value;
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        super.setOptionValues(option);
        // Download fields are only replaced when the object carries download options; plain task
        // options leave them as they are.
        if (option instanceof DownloadTask.IOption) {
            DownloadTask.IOption optionValues = (DownloadTask.IOption) option;
            downloadPath = optionValues.getDownloadPath();
            preserveTimestamp = optionValues.isPreserveOriginalTimeStamp();
            renameDuplicated = optionValues.isRenameOfDuplicated();
            resumeIncomplete = optionValues.isResumeOfIncompleted();
        }
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:
                return "ERROR_NO_EXIST_KEY";
            case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
                return "ERROR_FILE_NO_DOWNLOAD_PATH";
            case DetailedState.ERROR_FILE_NO_DISK_SPACE:
                return "ERROR_FILE_NO_DISK_SPACE";
            case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                return "ERROR_FILE_DISK_NOT_MOUNTED";
            case DetailedState.ERROR_LINK_SHARING_KEY:
                return "ERROR_LINK_SHARING_KEY";
            default:
                return super.stateToString(state);
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "recv";
    }

    /**
     * Keeps the name when needsDownload accepts it. Otherwise it tries "name(1).ext" up to
     * "name(99).ext", splitting at the last dot only when it is not the first character, so
     * ".bashrc" has no extension and gives ".bashrc(1)". If the candidate is over 255 characters,
     * the base name is shortened by the overflow. If all 99 candidates are taken, the original
     * name is returned.
     */
    protected final String uniqueFileName(String fileName, long totalSize) {
        if (needsDownload(fileName, totalSize)) {
            return fileName;
        }

        String extension = "";
        String nameWithoutExt = fileName;

        int extIndex = fileName.lastIndexOf('.');
        if (extIndex > 0) {
            nameWithoutExt = fileName.substring(0, extIndex);
            extension = fileName.substring(extIndex);
        }

        for (int n = 1; n < 100; n++) {
            String newFileName = String.format("%s(%d)%s", nameWithoutExt, n, extension);
            if (newFileName.length() > 255) newFileName = String.format("%s(%d)%s", nameWithoutExt.substring(0, nameWithoutExt.length() - (newFileName.length() - 255)) , n, extension);
            if (needsDownload(newFileName, totalSize)) {
                return newFileName;
            }
        }

        return fileName;
    }

    @Override
    protected final void onFileComplete(FileState state) throws FileNotFoundException {
        // Excluded files have no data on disk, so there is nothing to rename or timestamp.
        if (state.isExcluded()) return;
        if (state.isComplete()) {
            // Removes any file already at the final name so the rename of the temp file can
            // succeed.
            if (FileHelper.exists(context, state.getFile())) {
                FileHelper.deleteFile(context, state.getFile());
            }
            if (!FileHelper.renameFile(context, state.getTempFile(), new File(state.getPathName()).getName())) {
                Log.e(getClass().getName(), "Rename error: " + state.getTempFile() + " -> " + state.getFile());
            }
        }
        long date = System.currentTimeMillis();
        // modifiedTime is in seconds, so 1000 becomes 1,000,000 ms; with no remote time or
        // preservation off, the completion time is used.
        if (preserveTimestamp && state.modifiedTime > 0) date = state.modifiedTime * 1000;
        if (!FileHelper.setLastModified(context, state.getFile(), date))
            Log.e(getClass().getName(), "set modified time error: " + state.getFile().getPath());
    }

    @Override
    protected final void transferFile(BaseTransfer transfer, URL url, FileState fs, long pos) throws IOException {
        // Received files get their parent folders created, since path names may contain
        // subfolders, and data is written into the temp file from offset pos. Excluded files
        // report their full total size with no target file.
        if (!fs.isExcluded()) {
            final Uri file = fs.getFile();
            Uri tempFile = fs.getTempFile();

            Uri parent = FileHelper.getParentUri(context, file);
            if (!FileHelper.exists(context, parent)) {
                FileHelper.makeDirectories(context, parent);
            }
            transfer.onProgress(url, tempFile, pos);
        } else {
            transfer.onProgress(url, null, fs.getTotalSize());
        }
    }

    @Override
    protected void runSession(TransferSession session) {
        try {
            super.runSession(session);
        } catch (Exception e) {
            // Storage errors will fail again on a retry, so the session is flagged noRetry before
            // the exception is rethrown unchanged.
            if (e instanceof TaskException) {
                int errorCode = ((TaskException) e).errorCode;
                if (errorCode == DetailedState.ERROR_FILE_DISK_NOT_MOUNTED ||
                        errorCode == DetailedState.ERROR_FILE_NO_DISK_SPACE ||
                        errorCode == DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH) {
                    session.noRetry = true;
                }
            }
            throw sneakyThrow(e);
        }
    }

    @Override
    protected final boolean syncSessions(TransferSession firstSession, TransferSession secondSession) {
        // The second session is tried first; the first is only tried if that attempt still needs a
        // retry and the task has not been cancelled, and the last attempt's result is returned.
        boolean retryNotRequired = transferWithRetry(secondSession);
        if (!retryNotRequired && !isCancelled.get()) {
            retryNotRequired = transferWithRetry(firstSession);
        }
        return retryNotRequired;
    }

    @Override
    protected boolean updateSessionState(TransferSession session, String state, LocalInfo thisInfo) throws TaskException, IOException, JSONException {
        boolean queried = false;
        for (int i = 0; i < 2; i++) {
            boolean firstPass = false;
            if ("transfer".equals(state) && files == null) {
                if (!resumeIncomplete) {
                    firstPass = true;
                } else {
                    state = "query";
                }
            }
            if (files != null) {
                TransferSession.FileInfo[] fileInfos = new TransferSession.FileInfo[files.length];
                for (int j = 0; j < fileInfos.length; j++) {
                    // A finished file, or one with no temp Uri, is measured at its final location;
                    // otherwise the temp file shows how far the download got.
                    final Uri file = files[j].getTempFile() == null || files[j].isComplete() ? files[j].getFile() : files[j].getTempFile();
                    // Excluded files claim their full size so the peer treats them as done; a
                    // missing file reports -1, and the timestamp is sent in seconds.
                    long size = files[j].isExcluded() ? files[j].getTotalSize() : (FileHelper.exists(context, file) ? FileHelper.getLength(context, file) : -1);
                    fileInfos[j] = new TransferSession.FileInfo(files[j].getPathName(), size, FileHelper.getLastModified(context, file) / 1000);
                }
                session.setLocalFiles(fileInfos);
            }
            session.updateState(state, null, thisInfo);
            int fileCount = session.fileCount();

            if (fileCount > 0) {
                FileState[] oldFiles = this.files;
                if (oldFiles != null) {
                    // Arrays.copyOf truncates or pads with nulls when the remote file count
                    // changes, and the null slots get new states below.
                    if (oldFiles.length != fileCount) {
                        oldFiles = Arrays.copyOf(oldFiles, fileCount);
                    }
                } else {
                    oldFiles = new DownloadFileState[fileCount];
                }
                this.files = oldFiles;
                for (int j = 0; j < fileCount; j++) {
                    TransferSession.RemoteFile file = session.getFile(j);

                    if (oldFiles[j] != null) {
                        oldFiles[j].addTransferred(file.sentBytes);
                        // Known files only take the newly sent bytes, and their total size when it
                        // changed.
                        if (file.size == oldFiles[j].getTotalSize()) continue;
                        oldFiles[j].totalSize = file.size;
                    } else {
                        String pathName = normalizePathName(file.name);
                        if (useDotFile) pathName = sanitizeFileName(pathName);
                        // The filter reads the name before a duplicate is renamed.
                        final String wantedName = pathName;
                        pathName = uniqueFileName(pathName, file.size);
                        final Uri uri = FileHelper.childUri(context, downloadPath, pathName);
                        boolean excluded = false;
                        if (filterNames != null || filterPattern != null) {
                            // With a filter set, only files listed by name or matching the pattern are received
                            boolean listed = filterNames != null && Arrays.asList(filterNames).contains(wantedName);
                            boolean matched = filterPattern != null && filterPattern.matcher(wantedName).matches();
                            excluded = !listed && !matched;
                        }
                        oldFiles[j] = new DownloadFileState(context, uri, pathName, file.sentBytes, file.size, file.time, excluded);

                        // A complete file already at the final name is moved onto the temp name,
                        // so its length counts as already received and it is not downloaded again.
                        if (resumeIncomplete && !oldFiles[j].isExcluded() && FileHelper.exists(context, uri) && FileHelper.getLength(context, uri) == file.size) {
                            FileHelper.renameFile(context, oldFiles[j].getFile(), FileHelper.getFileName(context, oldFiles[j].getTempFile()));
                        }
                    }
                    queried = true;
                }
            }

            // Not resuming: any partial temp files found are deleted so every file starts from
            // zero.
            if (firstPass) {
                if (this.files != null) {
                    for (FileState file : this.files) {
                        if (file == null) continue;
                        FileHelper.deleteFile(context, file.getTempFile());
                    }
                }
            }
            // Only a "query" reply leads to the space check and a second pass asking to
            // "transfer"; any other state ends the loop.
            if (!"query".equals(session.state)) break;

            long totalSize = 0;
            for (FileState file : files) {
                if (file.isExcluded()) continue;
                final long fileSize = file.getTotalSize();
                final Uri tempFile = file.getTempFile();
                // Counts bytes still to come: for example, a 100 MB file with 40 MB in its temp
                // file adds 60 MB.
                totalSize += fileSize - (FileHelper.exists(context, tempFile) ? FileHelper.getLength(context, tempFile) : 0);
            }
            long freeSpace = FileHelper.getFreeSpace(getContext(), downloadPath);
            // A free space of -1 skips the check. Otherwise the download must fit within 95% of
            // free space; 10 GB needed against 10 GB free exceeds the 9.5 GB limit and fails.
            if (freeSpace != -1 && totalSize > freeSpace * 95 / 100) {
                throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, "ENOSPC (No space left on device)");
            }

            state = "transfer";
        }
        return queried;
    }

    @Override
    protected final void transferFiles(TransferSession session) throws TaskException, IOException {
        try {
            super.transferFiles(session);
        } catch (IOException e) {
            // An IOException is reported as a disk-space error when the folder shows zero free
            // space or the error is ENOSPC. From Lollipop on this is read from the ErrnoException
            // cause; before that it is read from the message text. Other errors are rethrown as
            // they are.
            if (FileHelper.getFreeSpace(getContext(), downloadPath) == 0) {
                throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (e.getCause() instanceof ErrnoException
                        && ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                    throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
                }
            } else if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
            }
            throw e;
        }
    }

    @Override
    void reportResult(String state) {
        // A "wrong_key" result is reported as a missing-key error before the base class handles
        // the state.
        if ("wrong_key".equals(state)) {
            progress(State.ERROR, DetailedState.ERROR_NO_EXIST_KEY);
        }
        super.reportResult(state);
    }

    @Override
    protected final void setupSessions() {
        try {
            final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            // The mount check only applies to folders under external storage; other locations go
            // straight to the existence check.
            if (downloadPath.getPath().startsWith(externalStoragePath) &&
                    !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                progress(State.ERROR, DetailedState.ERROR_FILE_DISK_NOT_MOUNTED);
                throw new TaskException(DetailedState.ERROR_FILE_DISK_NOT_MOUNTED, "Disk not mounted");
            }
            if (!FileHelper.exists(context, downloadPath)) FileHelper.makeDirectory(context, downloadPath);
            if (!FileHelper.exists(context, downloadPath)) {
                progress(State.ERROR, DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH);
                throw new TaskException(DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH, "Cannot find path");
            }

            // Test file with a special character in its name: if it cannot be created here,
            // useDotFile is turned on and received names are sanitized. The test file is deleted
            // either way.
            Uri tempFile = FileHelper.childUri(context, downloadPath, ".?");
            if (!FileHelper.exists(context, tempFile))
                FileHelper.createFile(context, tempFile);
            if (FileHelper.exists(context, tempFile)) {
                useDotFile = false;
                FileHelper.deleteFile(context, tempFile);
            } else {
                useDotFile = true;
                // A leftover "._" file from an earlier check is removed.
                tempFile = FileHelper.childUri(context, downloadPath, "._");
                if (FileHelper.exists(context, tempFile)) {
                    FileHelper.deleteFile(context, tempFile);
                }
            }

            super.setupSessions();
        } catch (Throwable t) {
            // Checked exceptions, including TaskException, are rethrown without being declared.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void run() {
        // The constructor path wins over the option; the default folder is used only when neither
        // is set.
        if (initialUri == null) {
            if (downloadPath == null) {
                // default path
                downloadPath = Uri.fromFile(defaultDownloadDir());
            }
        } else {
            downloadPath = initialUri;
        }
        super.run();
    }

    @Override
    protected void doTransfer() {
        try {
            try {
                // The key becomes one path segment: URLEncoder turns spaces into "+", which is
                // then replaced by "%20", so "ab cd" is sent as "ab%20cd".
                URL url = new URL(apiUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
                JSONObject object = session.requestObjectWithExtras(url, null);
                // A link-sharing key is not downloaded here. The terms URL is kept for getValue,
                // the authorization key and device id are stored, and ERROR_LINK_SHARING_KEY ends
                // this task so a wrapper can switch to a link-sharing download.
                if (object.optBoolean("is_link_sharing", false)) {
                    termsUrl = object.optString("terms_url", null);
                    String authzKey = object.optString("authz_key", null);
                    String deviceId = object.optString("device_id", null);
                    DownloadLinkSharingTask.saveAuthKey(context, authzKey, deviceId);
                    throw new TaskException(DownloadTask.DetailedState.ERROR_LINK_SHARING_KEY);
                } else {
                    // The server may return a normalized key; a reply without "key" means it does
                    // not exist, even though the old key is kept in the field.
                    key = object.optString("key", key);
                    peerDeviceId = object.optString("device_id", null);
                    server = object.optString("server", null);
                    if (object.optString("key", null) == null) {
                        throw new TaskException(DownloadTask.DetailedState.ERROR_NO_EXIST_KEY);
                    }
                    // An unrecognized mode leaves the current mode unchanged.
                    String m = object.optString("mode", "direct");
                    if (m.equals("direct")) {
                        mode = Mode.DIRECT;
                    } else if (m.equals("upload")) {
                        mode = Mode.UPLOAD;
                    } else if (m.equals("hybrid")) {
                        mode = Mode.HYBRID;
                    }
                    expiresTime = object.optLong("expires_time", 0);
                }
            } catch (IOException e) {
                // An HTTP 404 from the search means the key is unknown; other I/O errors are
                // rethrown.
                if (session.responseCode == 404) {
                    throw new TaskException(DownloadTask.DetailedState.ERROR_NO_EXIST_KEY);
                }
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
