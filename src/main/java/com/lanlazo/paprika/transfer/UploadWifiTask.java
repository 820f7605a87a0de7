/*
 * Sends files over a local wifi link by passing each session request to an in-process
 * ReceiverServer rather than sending it out. createSession builds a session whose sendRequest
 * hands the JSON body to the server's handlePassiveRequest and returns its JSON reply as text.
 * doTransfer makes no key request; it only points server at the loopback port and forces direct
 * mode. transferWithRetry starts the local server before each transfer and waits for it to finish
 * afterwards, while login and network waiting do nothing.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.request.TransferSession;
import com.lanlazo.paprika.transfer.request.ReceiverServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWifiTask extends UploadTask {

    private final class WifiFileRequest extends TransferSession {

        private WifiFileRequest(Context c, TransferSession.FileInfo[] fileList) {
            // Built with a null key.
            super(c, null, fileList);
            this.noRetry = true;
        }

        @Override
        public final String sendRequest(URL url, String body) throws IOException {
            JSONObject result;
            try {
                result = wifiServer.handlePassiveRequest(new JSONObject(body));
            } catch (JSONException e) {
                // A body that is not valid JSON is reported as an IOException, the only checked
                // exception this method declares.
                throw new IOException();
            }
            return result.toString();
        }
    }

    private ReceiverServer wifiServer = new ReceiverServer();
    public UploadWifiTask(Context c, List<FileInfo> fileList) {
        super(c, fileList);
    }

    public UploadWifiTask(Context c, File[] files) {
        super(c, files);
    }


    @Override
    protected final TransferSession createSession(String key) {
        return new WifiFileRequest(context, buildFileRequests());
    }



    @Override
    protected final boolean transferWithRetry(TransferSession session) {
        if (!wifiServer.start()) {
            // If the local server cannot start, no transfer is attempted and the attempt counts as
            // failed.
            return false;
        }

        boolean result = super.transferWithRetry(session);

        // Wait for the local server to finish, stopping it if it is still running
        try {
            if (wifiServer.thread != null) {
                // Gives the server thread up to 10 seconds to end on its own; if it is still alive
                // after that, it is stopped.
                wifiServer.thread.join(10000);
                if (wifiServer.thread.isAlive()) {
                    wifiServer.stop();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            wifiServer.stop();
            // Restores the interrupt flag so code further up the stack still sees the interrupt.
            Thread.currentThread().interrupt();
        }

        return result;
    }

    @Override
    protected final void ensureLoggedIn() {
        // No preparation step for wifi transfer.
    }

    @Override
    protected String getAnalyticsCategory() {
        return "send_wifi";
    }

    @Override
    protected final void doTransfer() {
        // Local wifi server endpoint
        server = String.format(Locale.ENGLISH, "http://127.0.0.1:%d/api/", 4174);

        // Forces direct mode whatever mode the constructor set.
        this.mode = TransferTask.Mode.DIRECT;
    }

    @Override
    protected final void waitForNetwork() {

    }
}
