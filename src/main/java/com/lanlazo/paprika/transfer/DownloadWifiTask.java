/*
 * Receives files directly from a host on the local network. It skips login and the network wait
 * and does no key lookup: doTransfer just points the server at the host on port 4174 in direct
 * mode. Sessions are created with a null key passed through the constructor.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.request.TransferSession;

import java.util.Locale;

public class DownloadWifiTask extends DownloadTask {
    private String host;

    @Override
    protected final void ensureLoggedIn() {

    }

    @Override
    protected final void waitForNetwork() {

    }

    @Override
    protected final void doTransfer() {
        server = String.format(Locale.ENGLISH, "http://%s:%d/api/", host, 4174);
        mode = TransferTask.Mode.DIRECT;
    }

    @Override
    protected final TransferSession createSession(String key) {
        return new TransferSession(context, key);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "recv_wifi";
    }

    public DownloadWifiTask(Context context, String host) {
        this(context, null, host);
    }

    public DownloadWifiTask(Context context, Uri downPath, String host) {
        super(context, null, downPath);
        this.host = host;
    }

}
