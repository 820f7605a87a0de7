/*
 * Chooses how to handle a received key. A URL whose host is not a known share host goes to an HTTP
 * download delegate. Otherwise the key is looked up like a normal download, and a link-sharing
 * reply swaps in a link-sharing delegate. The listener, options and API server set on the wrapper
 * are recorded so runDelegate can pass them on, and progress, values, cancel and the analytics
 * category are forwarded to the delegate once one exists.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class DownloadWrapperTask extends DownloadTask {
    /**
     * Hosts treated as share links whose key is handled by the normal lookup instead of a direct
     * HTTP download.
     */
    private static final String[] SHARE_HOSTS = new String[] { "send-anywhere.com", "eoq.kr", "sendanywhe.re" };
    private DownloadTask delegate;
    private BaseTask.IOption optionValues;
    private OnTaskListener taskListener;
    private String apiServer;

    /**
     * Gives the delegate the settings recorded on the wrapper, then starts it and blocks until it
     * finishes.
     */
    private void runDelegate() {
        if (taskListener != null) delegate.setOnTaskListener(taskListener);
        if (optionValues != null) delegate.setOptionValues(optionValues);
        if (apiServer != null) delegate.setApiServer(apiServer);
        delegate.start();
        delegate.await();
    }

    @Override
    public final void setApiServer(String server) {
        super.setApiServer(server);
        apiServer = server;
    }

    @Override
    public void await() {
        super.await();
    }

    @Override
    public void cancel() {
        super.cancel();
        if (delegate != null) {
            delegate.cancel();
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        if (delegate != null) {
            return delegate.getAnalyticsCategory();
        }
        return super.getAnalyticsCategory();
    }

    @Override
    public Object getValue(int valueId) {
        if (delegate != null) {
            return delegate.getValue(valueId);
        }
        return super.getValue(valueId);
    }

    @Override
    protected final void doTransfer() {
        try {
            super.doTransfer();
        } catch (Exception e) {
            if (e instanceof TaskException && ((TaskException) e).errorCode == DetailedState.ERROR_LINK_SHARING_KEY) {
                super.setOnTaskListener(null);
                delegate = new DownloadLinkSharingTask(getContext(), key, initialUri);
                runDelegate();
            }
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void progress(int state, int detailedState, Object object) {
        if (delegate != null) {
            delegate.progress(state, detailedState, object);
        } else {
            super.progress(state, detailedState, object);
        }
    }

    @Override
    public void run() {
        if (delegate != null) {
            runDelegate();
        } else {
            super.run();
        }
    }

    @Override
    public void setOnTaskListener(OnTaskListener listener) {
        super.setOnTaskListener(listener);
        taskListener = listener;
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        super.setOptionValues(option);
        optionValues = option;
    }

    /**
     * A key starting with "http" whose host is not one of SHARE_HOSTS is downloaded over HTTP. A
     * malformed URL, or any other key, goes through the normal key lookup.
     */
    public DownloadWrapperTask(Context context, String key, Uri downPath) {
        super(context, key, downPath);
        boolean isWebLink = false;
        if (key.startsWith("http")) {
            try {
                URL url = new URL(key);
                isWebLink = !Arrays.asList(SHARE_HOSTS).contains(url.getHost());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if (isWebLink) {
            delegate = new DownloadHttpTask(context, key, downPath);
        }
    }

    public DownloadWrapperTask(Context context, String key) {
        this(context, key, null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
