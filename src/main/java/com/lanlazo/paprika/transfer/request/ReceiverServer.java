/*
 * Runs a small HTTP server on port 4174 that answers POSTed JSON transfer states, and pairs each
 * one with the state that another caller passes to handlePassiveRequest. The two sides meet
 * through one lock with two conditions. Each side stores its own state in a one-slot field,
 * signals the other side, then waits up to 30 seconds to take the opposite slot. mergeStates then
 * combines both states into the reply. The accept loop runs on its own thread and serves one
 * request per connection, and stop() closes the listener, which happens automatically once the
 * HTTP side sends a state other than query or transfer.
 */
package com.lanlazo.paprika.transfer.request;

import android.util.Log;

import com.lanlazo.paprika.transfer.protocol.HttpServerTransfer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverServer {

    public ReceiverServer() {}

    /**
     * Accept-loop thread created by start(); it is null until then.
     */
    public Thread thread;
    /**
     * Listening socket; stop() sets it to null, and that null is what the accept loop checks
     * before exiting.
     */
    private ServerSocket serverSocket;

    /**
     * One-slot mailbox for the state that arrives over HTTP: replyWithState writes it and
     * takeLocalState reads and clears it.
     */
    private JSONObject localState;
    /**
     * One-slot mailbox for the state given to handlePassiveRequest: setRemoteState writes it and
     * takeRemoteState reads and clears it.
     */
    private JSONObject remoteState;
    /**
     * Filled by the first handlePassiveRequest call; mergeStates reads it, so it must be set
     * before a query or transfer state is merged.
     */
    private TransferSession.RemoteFile[] files;
    /**
     * Guards both mailbox fields; each condition is signalled when its matching field is filled.
     */
    private Lock lock = new ReentrantLock();
    private Condition remoteStateAvailable = lock.newCondition();
    private Condition localStateAvailable = lock.newCondition();

    /**
     * parallel_transfer is true only when both states enable it, no_retry is true when either
     * does, and parallel_number is always 2. A missing state counts as false for every flag and
     * null for its state value.
     */
    private JSONObject mergeStates(JSONObject senderState, JSONObject receiverState) throws JSONException {
        JSONObject merged = new JSONObject();
        merged.put("parallel_transfer", (senderState != null && senderState.optBoolean("parallel_transfer", false)) &&
                (receiverState != null && receiverState.optBoolean("parallel_transfer", false)));
        merged.put("parallel_number", 2);
        merged.put("no_retry", (senderState != null && senderState.optBoolean("no_retry", false)) ||
                (receiverState != null && receiverState.optBoolean("no_retry", false)));

        String senderValue = (senderState != null) ? senderState.optString("state", null) : null;
        String receiverValue = (receiverState != null) ? receiverState.optString("state", null) : null;

        // The state defaults to transfer and is overridden in this order: receiver complete,
        // receiver query, cancel from either side, fail from either side. Sender cancel with
        // receiver complete gives complete, and sender fail with receiver cancel gives cancel.
        String value = "transfer";

        if ("complete".equals(receiverValue)) {
            value = "complete";
        } else if ("query".equals(receiverValue)) {
            value = "query";
        } else if ("cancel".equals(senderValue) || "cancel".equals(receiverValue)) {
            value = "cancel";
        } else if ("fail".equals(senderValue) || "fail".equals(receiverValue)) {
            value = "fail";
        }
        merged.put("state", value);

        // Only query and transfer replies carry the file list, one entry per announced file, in
        // the same order.
        if ("query".equals(value) || "transfer".equals(value)) {
            JSONArray fileList = new JSONArray();
            for (int i = 0; i < files.length; i++) {
                TransferSession.RemoteFile file = files[i];
                JSONObject fileInfo = new JSONObject();
                fileInfo.put("name", file.name);
                fileInfo.put("size", file.size);
                fileInfo.put("time", file.time);
                fileInfo.put("url", file.url);

                if (receiverState != null && !receiverState.isNull("file")) {
                    JSONArray receiverFiles = receiverState.getJSONArray("file");
                    // sent copies the size the receiver reported at the same index, or -1 when
                    // that entry has no size. Files beyond the end of the receiver's list get no
                    // sent field.
                    if (receiverFiles.length() > i)
                        fileInfo.put("sent", ((JSONObject) receiverFiles.get(i)).optLong("size", -1));
                }

                fileList.put(fileInfo);
            }
            merged.put("file", fileList);
        }

        return merged;
    }

    /**
     * Stores the state and wakes one thread waiting in takeRemoteState.
     */
    private void setRemoteState(JSONObject state) {
        lock.lock();
        try {
            remoteState = state;
            remoteStateAvailable.signal();
        } finally {
            lock.unlock();
        }
    }
    /**
     * Returns the HTTP-side state and clears the slot, so each stored state is taken once. If the
     * slot is empty it waits once, for at most 30 seconds, and returns whatever is there, so a
     * timeout yields null; an interrupt becomes a RuntimeException.
     */
    private JSONObject takeLocalState() {
        lock.lock();
        try {
            if (localState == null) try {
                localStateAvailable.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            JSONObject ret = localState;
            localState = null;
            return ret;
        } finally {
            lock.unlock();
        }
    }
    /**
     * Stores the HTTP state first, so a handlePassiveRequest call already waiting can proceed, and
     * then picks up the other side's state. A null request state gives a null reply.
     */
    private JSONObject replyWithState(JSONObject state) throws IOException, JSONException {
        if (state == null) return null;

        lock.lock();
        try {
            localState = state;
            localStateAvailable.signal();
        } finally {
            lock.unlock();
        }

        String value = state.optString("state", null);

        JSONObject senderState = null;
        // Only query and transfer need the other side's state. Any other value is terminal, so the
        // listener is closed and the merge runs with no sender state.
        if ("query".equals(value) || "transfer".equals(value)) {
            senderState = takeRemoteState();
            // If no state arrives from the other side within the wait, an IOException propagates
            // out of the HTTP handler.
            if (senderState == null)
                throw new IOException();
        } else {
            stop();
        }

        JSONObject merged = mergeStates(senderState, state);

        // peer_device_id names the other side, taken from its device_id field.
        if (senderState != null) {
            merged.put("peer_device_id", senderState.optString("device_id", null));
        }
        return merged;
    }
    /**
     * Works like takeLocalState on the other slot: one wait of at most 30 seconds, then take and
     * clear, returning null on timeout.
     */
    private JSONObject takeRemoteState() {
        lock.lock();
        try {
            if (remoteState == null) try {
                remoteStateAvailable.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            JSONObject ret = remoteState;
            remoteState = null;
            return ret;
        } finally {
            lock.unlock();
        }
    }
    /**
     * This is the only place that sets files, taken from the first call's file array; later calls
     * keep that list. Missing sizes become -1 and missing times become 0.
     */
    public final JSONObject handlePassiveRequest(JSONObject senderState) throws IOException, JSONException {
        if (files == null) {
            JSONArray fileList = senderState.getJSONArray("file");
            files = new TransferSession.RemoteFile[fileList.length()];

            // Each file URL ends in its index plus the current time in seconds: at time 1000 the
            // third file (i = 2) gets /api/file/1002. The port comes from
            // HttpServerTransfer.findPort().
            long time = System.currentTimeMillis() / 1000;
            for (int i = 0; i < fileList.length(); i++) {
                JSONObject file = (JSONObject) fileList.get(i);
                files[i] = new TransferSession.RemoteFile(
                        file.getString("name"),
                        String.format(Locale.ENGLISH, "http://{SERVER_ONLY_IP}:%d/api/file/%d", HttpServerTransfer.findPort(), i + time),
                        file.optLong("size", -1),
                        0,
                        file.optInt("time", 0)
                );
            }
        }

        // The state is stored before any wait, so an HTTP request blocked in takeRemoteState is
        // released.
        setRemoteState(senderState);

        String senderValue = senderState.optString("state", null);
        JSONObject receiverState = null;
        // Only transfer and complete wait for the HTTP side's state; for any other value the merge
        // runs with no receiver state.
        if ("transfer".equals(senderValue) || "complete".equals(senderValue)) {
            receiverState = takeLocalState();
            if (receiverState == null) {
                throw new IOException();
            }
        }

        String receiverValue = receiverState != null ? receiverState.optString("state", null) : null;
        // When the HTTP side answers query, this call waits for a second HTTP state and stores its
        // own state again, because that second request also waits in takeRemoteState.
        if ("query".equals(receiverValue)) {
            receiverState = takeLocalState();
            if (receiverState == null)
                throw new IOException();

            setRemoteState(senderState);
        }

        JSONObject merged = mergeStates(senderState, receiverState);
        if (receiverState != null) {
            merged.put("peer_device_id", receiverState.optString("device_id", null));
        }
        // passive marks replies built on this path rather than by the HTTP handler.
        merged.put("passive", true);
        return merged;
    }

    /**
     * Opens the listener and starts the accept thread; returns false, with no thread started, when
     * port 4174 cannot be opened.
     */
    public final boolean start() {
        try {
            serverSocket = new ServerSocket(4174);
            serverSocket.setReuseAddress(true);
            // accept() gives up after 10 seconds, so the loop wakes regularly to see whether
            // stop() cleared the field.
            serverSocket.setSoTimeout(10000);
        } catch (IOException e){
            e.printStackTrace();
            return false;
        }

        thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                while (true) {
                    // read the field once; stop() may clear it at any time
                    ServerSocket listener = serverSocket;
                    if (listener == null) {
                        break;
                    }
                    try {
                        // An accept timeout arrives as an InterruptedIOException, which is ignored
                        // so that the loop checks the listener again.
                        Socket socket = listener.accept();

                        // A new processor, registry and service are built for every connection.
                        // The interceptors add Date, Server, content-length or transfer-encoding,
                        // and Connection headers to each response.
                        BasicHttpProcessor httpproc = new BasicHttpProcessor();

                        httpproc.addInterceptor(new ResponseDate());
                        httpproc.addInterceptor(new ResponseServer());
                        httpproc.addInterceptor(new ResponseContent());
                        httpproc.addInterceptor(new ResponseConnControl());

                        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
                        // Every path goes to RecvHandler, which does its own path check.
                        registry.register("*", new RecvHandler());

                        HttpService httpService = new HttpService(
                                httpproc,
                                new DefaultConnectionReuseStrategy(),
                                new DefaultHttpResponseFactory()
                        );
                        httpService.setHandlerResolver(registry);

                        final HttpParams httpParams = new BasicHttpParams();
                        // Reads on the accepted connection time out after 5 seconds.
                        httpParams
                                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
                                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);

                        DefaultHttpServerConnection serverConnection = null;
                        try {
                            serverConnection = new DefaultHttpServerConnection();
                            serverConnection.bind(socket, httpParams);
                            HttpContext httpContext = new BasicHttpContext(null);
                            try {
                                // Only one request is served per connection. An HttpException is
                                // rethrown as an IOException, so it lands in the loop's
                                // IOException handler and the loop continues.
                                httpService.handleRequest(serverConnection, httpContext);
                            } catch (HttpException e) {
                                throw new IOException(e.getMessage());
                            }

                            socket.close();
                        } finally {
                            // Closing the connection also closes the bound socket when handling
                            // throws before the explicit close.
                            if (serverConnection != null) {
                                serverConnection.close();
                                serverConnection = null;
                            }
                        }
                        socket.close();
                    } catch (InterruptedIOException e) {
                    } catch (SocketException e) {
                        // Only stop() closing the listener ends the loop; a peer's reset does not.
                        if (listener.isClosed()) break;
                    } catch (IOException e) {
                        // Any other I/O failure on a connection is printed, and the loop goes on
                        // to the next accept.
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
        return true;
    }

    /**
     * Closing the listener makes a blocked accept() throw a SocketException, and the loop exits. A
     * second call does nothing because the field is then null.
     */
    public final void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves the HTTP side of the exchange: it parses the POST body as a JSON state and answers
     * with the merged state from replyWithState.
     */
    private final class RecvHandler implements HttpRequestHandler {
        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException {
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            // Any method other than POST throws, so the request ends in the accept loop's
            // IOException handler without a reply.
            if (!method.equals("POST")) {
                throw new IOException(method + " method not supported");
            }

            String target = request.getRequestLine().getUri();

            // A path other than /api/recv is only logged; the body is still processed.
            if (!"/api/recv".equals(target)) {
                Log.e(getClass().getName(), "Wrong request: " + target);
            }

            JSONObject requestState = null;
            // A request without a body keeps a null state, which replyWithState answers with null,
            // so the response has no body.
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

                try {
                    requestState = new JSONObject(EntityUtils.toString(entity));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable body gets a 400 with no JSON reply, and nothing is stored for
                    // the other side.
                    response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    return;
                }
            }

            try {
                // This call can block for up to 30 seconds waiting for the other side.
                JSONObject reply = replyWithState(requestState);

                if (reply != null) {
                    response.setEntity(new StringEntity(reply.toString(), "UTF-8"));
                    response.setHeader("Content-Type", "application/json");
                }
            } catch (JSONException e) {
                // A JSON error during merging is printed, and the response goes out without a
                // body.
                e.printStackTrace();
            }


        }
    }
}
