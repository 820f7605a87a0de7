/*
 * Downloads a single file from a plain URL as a task whose session state is set locally, moving
 * straight to "transfer" or "complete". runSession waits for the network, derives a unique local
 * name from the URL path, builds one DownloadFileState, and runs it through a ParallelTransfer
 * controller, retrying against a replacement URL carried by HttpResponseException. A wrapping
 * listener emits the file-list and start-of-file progress events once, before normal progress
 * reporting. Resuming incomplete files is switched off in the constructor and again after options
 * are applied.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.local.LocalInfo;
import com.lanlazo.paprika.transfer.protocol.BaseTransfer;
import com.lanlazo.paprika.transfer.protocol.ParallelTransfer;
import com.lanlazo.paprika.transfer.protocol.QueuedTransfer;
import com.lanlazo.paprika.transfer.request.TransferSession;
import com.lanlazo.paprika.transfer.storage.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadHttpTask extends DownloadTask {
    private String baseUrl;

    public DownloadHttpTask(Context context, String baseUrl) {
        this(context, baseUrl, null);
    }

    public DownloadHttpTask(Context context, String baseUrl, Uri downloadPath) {
        // The task key is fixed to "Download", and HttpTaskState passes this key to its session
        // because createSession ignores its argument.
        super(context, "Download", downloadPath);
        this.baseUrl = baseUrl;
        resumeIncomplete = false;
    }

    @Override
    protected final boolean updateSessionState(TransferSession session, String state, LocalInfo localInfo) {
        return false;
    }

    @Override
    protected final TransferSession createSession(String key) {
        return new HttpTaskState();
    }

    final class HttpTaskState extends TransferSession {
        public HttpTaskState() {
            super(DownloadHttpTask.this.context, DownloadHttpTask.this.key);
            state = "transfer";
        }

        /**
         * Any state other than "transfer" leaves the existing controller in place. Each "transfer"
         * request creates a fresh ParallelTransfer, so a retry against a replacement URL starts
         * with a new controller.
         */
        @Override
        public final void requestState(String state) {
            this.state = state;
            if ("transfer".equals(this.state)) {
                controller = new ParallelTransfer(DownloadHttpTask.this.context);
            }
        }
    }

    @Override
    protected final void runSession(TransferSession session) {
        try {
            waitForNetwork();
            URL url;
            // When every file is already complete, the session moves to "complete" and the check
            // below returns before any download is attempted.
            if (isAllFilesComplete()) {
                ((HttpTaskState) session).requestState("complete");
            } else {
                ((HttpTaskState) session).requestState("transfer");
            }

            if (!session.state.equals("transfer")) return;
            try {
                url = new URL(baseUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
            }

            // Ensures files is non-null so the first pass of the loop can read files[0], which is
            // still null at that point.
            if (files == null) {
                files = new DownloadFileState[1];
            }

            // Allows at most five passes. A pass ending in an HttpResponseException with a
            // non-null url retries against that url, and a success breaks out; if all five passes
            // are used up, the loop ends without an exception.
            for (int i = 0; i < 5; ++i) {
                try {
                    // keeps the TaskException handler below reachable for the compiler
                    if (false) {
                        throw (TaskException) null;
                    }
                    QueuedTransfer transfer = session.controller;
                    transfer.setListener(new ProgressReportingListener(session));

                    // The previous DownloadFileState is reused through init rather than replaced,
                    // so the same object survives across retries.
                    FileState oldState = null;
                    if (files != null) {
                        oldState = files[0];
                    }
                    files = new DownloadFileState[1];

                    String name = new File(url.getPath()).getName();
                    if (useDotFile) {
                        name = sanitizeFileName(name);
                    }
                    final String fileName = uniqueFileName(name, 0);
                    final Uri filePath = FileHelper.childUri(context, downloadPath, fileName);
                    if (oldState != null) {
                        files[0] = oldState;
                        files[0].init(context, filePath, fileName, 0, -1, 0);
                    } else {
                        files[0] = new DownloadFileState(context, filePath, fileName, 0, -1, 0, false);
                    }
                    urlIndexMap.put(url, 0);
                    try {
                        transferFile(transfer, url, files[0], 0);
                        transfer.transfer(1);
                        break;
                    } catch (BaseTransfer.HttpResponseException e) {
                        url = e.url;
                        if (url != null) {
                            ((HttpTaskState) session).requestState("transfer");
                        } else {
                            throw e;
                        }
                    }
                } catch (IOException e) {
                    // Network I/O failures become ERROR_FILE_NETWORK, TaskExceptions pass through
                    // unchanged, and anything else becomes UNKNOWN.
                    throw new TaskException(DetailedState.ERROR_FILE_NETWORK, e.getMessage());
                } catch (TaskException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new TaskException(DetailedState.UNKNOWN, e.getMessage());
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions escape an override that cannot declare them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final void doTransfer() {

    }

    @Override
    protected String getAnalyticsCategory() {
        return "download_web";
    }

    private final class ProgressReportingListener extends TransferProgressListener {
        protected ProgressReportingListener(TransferSession session) {
            super(session);
        }

        boolean reported = false;

        @Override
        public final void onStateChanged(URL url, Uri filePath, long length, long totalLength, int event) throws FileNotFoundException {
            // The reported flag makes the file-list and start-of-file events fire only on the
            // first state change, ahead of the inherited handling.
            if (!reported) {
                DownloadHttpTask.this.progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, DownloadHttpTask.this.files);
                DownloadHttpTask.this.progress(State.TRANSFERRING, DetailedState.TRANSFERRING_START_NEW_FILE, DownloadHttpTask.this.files[0]);
                reported = true;
            }
            super.onStateChanged(url, filePath, length, totalLength, event);
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption o) {
        // Reapplies resumeIncomplete = false after the parent has applied options, so no option
        // can turn resuming back on for this task.
        super.setOptionValues(o);
        resumeIncomplete = false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
