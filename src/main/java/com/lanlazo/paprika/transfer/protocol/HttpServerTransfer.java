/*
 * Lets a peer pull or push queued files over HTTP instead of dialing out. runTransfers registers
 * each request's path and query in a static map, starts the one shared server socket and accept
 * thread if needed, and counts itself as a user. For each incoming request, RequestHandler finds
 * the session and its unfinished item, then streams the file for a GET, honouring a Range start,
 * or stores a PUT body. The session polls until every URL is in completedUrls, failing if no
 * connection or activity shows up in time. Finally it closes its sockets and releases the server,
 * and the last release closes the socket and joins the accept thread.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import com.lanlazo.paprika.transfer.storage.FileHelper;

public class HttpServerTransfer extends QueuedTransfer {
    /**
     * Shared by all sessions and read by AcceptLoop; null means the server is stopped, which ends
     * the accept loop.
     */
    static ServerSocket serverSocket;
    private static Thread serverThread;
    /**
     * Maps a request's path plus "?query" to the session serving it. Keys are static, so a later
     * session with the same key replaces an earlier one, and RequestHandler removes a key on its
     * first lookup.
     */
    private static ConcurrentHashMap<String, HttpServerTransfer> pathRegistry = new ConcurrentHashMap<>();
    /**
     * Cached once findPort succeeds; 0 means no port has been chosen yet.
     */
    private static int port = 0;
    /**
     * Number of sessions using the server; only changed under the class lock, and the server shuts
     * down when it returns to 0.
     */
    private static int refCount = 0;

    public HttpServerTransfer(Context context) {
        super(context);
    }

    /**
     * Handler threads started by AcceptLoop are appended here and never removed in this code.
     */
    static List<Thread> threads = new ArrayList<>();
    /**
     * Sockets currently serving this session; a non-empty list tells the wait loops a transfer is
     * in progress.
     */
    List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    /**
     * URLs whose GET or PUT has ended, whether it succeeded or failed; the session is done when
     * this reaches the size of requests.
     */
    List<URL> completedUrls = Collections.synchronizedList(new ArrayList<URL>());
    /**
     * Set when a request is matched; it stays 0 until then, so a session with no requests yet sees
     * no recent activity.
     */
    private long lastActivity;

    /**
     * Tries each candidate port in order and keeps the first one a ServerSocket can open. If every
     * one is busy, it returns 0, which makes the later ServerSocket pick any free port.
     */
    public static int findPort() {
        if (HttpServerTransfer.port == 0) {
            int[] ports = {8080, 8000, 8888, 8668, 3882};
            for (int port : ports) {
                try {
                    // The probe socket is closed at once; the real server socket is opened later
                    // on the same port.
                    new ServerSocket(port).close();
                    HttpServerTransfer.port = port;
                    break;
                } catch (IOException e) {
                }
            }
        }
        return HttpServerTransfer.port;
    }

    /**
     * Drops one user; when the count reaches 0 it closes the server socket, which makes accept
     * fail, and waits for AcceptLoop to exit.
     */
    private static synchronized void release() {
        HttpServerTransfer.refCount--;
        if (refCount == 0) {
            // shutdown webserver
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                serverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true to keep waiting: when all URLs are done, a socket is open, or the last activity
     * is recent. It returns false on cancel or once the window runs out. With 400 requests the
     * window is 400/200 + 15 = 17, so it polls up to 17 times, 1 s apart, and counts activity
     * within the last 17 000 ms as recent.
     */
    private boolean isStalled() {
        int timeout = (requests.size() / 200) + 15;

        for (int i = 0; i < timeout; i++) {
            if (cancelled.get()) {
                return false;
            }
            if (completedUrls.size() == requests.size()) {
                return true;
            }
            // ignore timeout when a download is in progress
            if (sockets.size() > 0) {
                return true;
            }

            if (System.currentTimeMillis() - lastActivity < (timeout * 1000)) {
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Besides setting the cancelled flag, closing each open socket breaks any copy in progress on
     * the handler threads.
     */
    @Override
    public final void cancel() {
        super.cancel();
        // Iterating a synchronizedList needs its lock held, or a concurrent add or remove could
        // break the loop.
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected final void runTransfers(int parallels) throws IOException {
        // Cleared so counts left from an earlier run on this object do not end the new run early.
        completedUrls.clear();

        for (final RequestItem req : requests) {
            // The key must be built the same way as in RequestHandler, path then "?" and query, or
            // lookups will miss.
            String key = req.url.getPath();
            if (req.url.getQuery() != null) {
                key = key + "?";
                key = key + req.url.getQuery();
            }
            pathRegistry.put(key, this);
        }

        // a server that failed to open is neither started nor counted
        boolean listening = true;
        // Sessions on other threads open, count and release the one shared server in turn.
        synchronized (HttpServerTransfer.class) {
            // The first session to arrive opens the socket and starts AcceptLoop; later ones reuse
            // it.
            if (serverSocket == null) {
                int port = findPort();

                try {
                    serverSocket = new ServerSocket(port);
                    // Address reuse lets a restarted server bind the same port while old
                    // connections are still closing.
                    serverSocket.setReuseAddress(true);
                    // The 10 s accept timeout makes AcceptLoop wake and recheck the serverSocket
                    // field.
                    serverSocket.setSoTimeout(10000);
                } catch (IOException e) {
                    e.printStackTrace();
                    listening = false;
                }

                if (listening) {
                    serverThread = new Thread(new AcceptLoop());
                    serverThread.start();
                }
            }
            if (listening) {
                // Counted only when listening, so release() in the finally block is balanced.
                HttpServerTransfer.refCount++;
            }
        }

        try {
            // Up to 36 000 passes of about 500 ms, roughly five hours, not counting time spent in
            // isStalled.
            for (int i = 0; i < 10 * 60 * 60; i++) {
                // While a socket is open, the idle check is skipped, however long the transfer
                // runs.
                if (sockets.size() == 0) {
                    if (!isStalled()) {
                        throw new IOException("Passive wait timeout");
                    }
                }

                if (completedUrls.size() == requests.size()) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A run that ended because of a cancel, or an IO error in a handler, is reported as a
            // failure here.
            if (cancelled.get()) {
                throw new IOException("Closed session");
            }
        } finally {
            // cancel runs on every exit to close any sockets this session still holds before the
            // server may be shut down.
            cancel();
            if (listening) {
                release();
            }
        }
    }

    /**
     * Called by HttpCore on a connection thread. It matches the request URI to a session and to
     * one of that session's items not yet completed, then streams data for GET or stores data for
     * PUT. session is left for ConnectionHandler's cleanup.
     */
    final static class RequestHandler implements HttpRequestHandler {
        private Socket socket;
        HttpServerTransfer session;

        RequestHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public final void handle(final HttpRequest request, final HttpResponse response, HttpContext context) throws IOException {
            // Upper-casing makes the method check ignore case.
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            if (!method.equals("GET") && !method.equals("PUT")) {
                throw new IOException(method + " method not supported");
            }

            String uri = request.getRequestLine().getUri();
            // The raw request URI must equal a registered key exactly, for example "/a/b.txt?x=1",
            // with no decoding or host part.
            session = pathRegistry.get(uri);
            if (session == null) {
                Log.e(getClass().getName(), "Not Found (No http): " + uri);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            } else {
                // Removing the key means a second request for the same path finds no session and
                // gets 404.
                pathRegistry.remove(uri);
            }

            RequestItem item;
            // The lock keeps the scan from running while transfer() clears the list.
            synchronized (session.requests) {
                item = null;
                for (RequestItem req : session.requests) {
                    String key = req.url.getPath();
                    if (req.url.getQuery() != null) {
                        key = key + "?";
                        key = key + req.url.getQuery();
                    }
                    // Items whose URL already completed are skipped, so duplicates of one path are
                    // served in turn.
                    if (key.equals(uri) && session.completedUrls.indexOf(req.url) == -1) {
                        item = req;
                        break;
                    }
                }
            }

            if (item == null) {
                Log.e(getClass().getName(), "Not Found: " + uri);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            // Adding the socket before any data flows stops the session's idle checks while this
            // request is being served.
            session.sockets.add(socket);
            session.lastActivity = System.currentTimeMillis();
            if (method.equals("GET")) {
                final Uri fileUri = item.uri;
                final long fileEnd = item.totalSize;
                final long fileTime = item.lastModified;
                final URL url = item.url;

                // Only the start of a Range is honoured; "bytes=100-199" gives start 100, and the
                // file is still sent to its end.
                Header startHeader = request.getLastHeader("Range");
                long start = 0;

                if (startHeader != null) {
                    Pattern pattern = Pattern.compile("bytes=(\\d+)-(\\d*)");
                    Matcher matcher = pattern.matcher(startHeader.getValue());
                    if (matcher.find()) {
                        start = Long.parseLong(matcher.group(1));
                    }
                }

                final long finalStart = start;
                // The entity is written later, when HttpCore sends the response, so the copy and
                // the completion mark happen after this method returns.
                response.setEntity(new EntityTemplate(new ContentProducer() {
                    @Override
                    public void writeTo(OutputStream outputStream) {
                        try {
                            session.copyFromUri(fileUri, finalStart, fileEnd, url, outputStream);
                        } catch (IOException e) {
                            session.cancel();
                        } finally {
                            // Marked complete even after a failed copy; the cancel above then
                            // makes runTransfers throw.
                            session.completedUrls.add(url);
                        }
                    }
                }));

                // For start 100 and a file of 1000 bytes, this gives status 206 and "bytes
                // 100-999/1000".
                if (finalStart > 0) {
                    response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                    String content_range = String.format("bytes %d-%d/%d", finalStart, fileEnd - 1, fileEnd);
                    response.setHeader("Content-Range", content_range);
                } else {
                    response.setStatusCode(HttpStatus.SC_OK);
                }
                response.setHeader("Last-Modified", HttpServerTransfer.formatDate(fileTime));
            } else if (method.equals("PUT")) {
                final URL url = item.url;
                final Uri fileUri = item.uri;

                // A PUT without an entity sets no status and stores nothing, and its URL is never
                // marked complete.
                if (request instanceof HttpEntityEnclosingRequest) {
                    Header startHeader = request.getLastHeader("Content-Range");
                    long start = 0;

                    if (startHeader != null) {
                        // Parses a "bytes 100-999/1000" header to start 100, the same form
                        // HttpTransferClient sends.
                        Pattern pattern = Pattern.compile("bytes (\\d+)-(\\d*).*");
                        Matcher matcher = pattern.matcher(startHeader.getValue());
                        if (matcher.find()) {
                            start = Long.parseLong(matcher.group(1));
                        }
                    }

                    InputStream instream = ((HttpEntityEnclosingRequest) request).getEntity().getContent();

                    try {
                        // The length of -1 passes no expected size, so saveToUri is left to read
                        // the body until it ends.
                        session.saveToUri(url, instream, fileUri, start, -1);
                    } catch (IOException e) {
                        session.cancel();
                    } finally {
                        session.completedUrls.add(url);
                    }

                    // set file time stamp
                    Header lastModified = request.getFirstHeader("Last-Modified");
                    long lastModifiedTime = 0;
                    if (lastModified != null) {
                        String dateString = lastModified.getValue();
                        lastModifiedTime = HttpServerTransfer.parseDate(dateString);
                    }
                    // The time stamp is applied even if saving failed, as long as a date above 0
                    // was parsed.
                    if (fileUri != null && lastModifiedTime > 0) {
                        if (!FileHelper.setLastModified(session.context, fileUri, lastModifiedTime)) {
                            Log.e(getClass().getName(), "set modified time error: " + fileUri.toString());
                        }
                    }
                }
            }

        }
    }
}
