/*
 * Client side of a single transfer over OkHttp. startTransfer uploads part of a file with a PUT,
 * and onProgress downloads with a GET, resuming from a byte offset. Both go through
 * executeWithRetry, which retries connection failures and 404 answers until a 10 s deadline, and
 * cancel aborts the call in flight.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;

import okio.BufferedSink;

import com.lanlazo.paprika.transfer.storage.FileHelper;

public final class HttpTransferClient extends BaseTransfer {
    /**
     * The most recent call, kept so cancel() can abort it from another thread.
     */
    private Call call;
    /**
     * A connect timeout of 0 means no limit in OkHttp; the retry loop's own 10 s deadline takes
     * its place. Redirects are not followed so onProgress can report the Location.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();

    public HttpTransferClient(Context context) {
        super(context);
    }

    /**
     * Tries at most 19 times. It returns the first answer other than 404, and retries refused
     * connects, timeouts, route failures and 404s with short sleeps. Other errors are rethrown
     * unchecked.
     */
    private Response executeWithRetry(Request.Builder builder) {
        try {
            Response response = null;
            long startTime = System.currentTimeMillis();
            final long connectionTimeout = 10 * 1000;
            for (int i = 1; i < 20; i++) {
                if (cancelled.get()) {
                    break;
                }
                try {
                    this.call = client.newCall(builder.build());
                    response = call.execute();
                    // A 404 counts as "not ready yet", since the serving side answers 404 for
                    // paths it has not registered.
                    if (response.code() != 404) {
                        return response;
                    }
                    response.close();
                } catch (ConnectException | SocketTimeoutException | RouteException e) {
                } catch (IOException e) {
                    throw e;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }

                // The deadline is measured from the first attempt, so with 200 ms sleeps and quick
                // failures it is usually reached in fewer than 19 tries.
                if ((System.currentTimeMillis() - startTime) >= connectionTimeout) {
                    throw new ConnectException("Active wait timeout");
                }

                try {
                    // Attempts 1 to 4 wait 200 ms; later ones wait 1 s.
                    if (i < 5) {
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Reached after a cancel, an interrupt or the last attempt; response is then either
            // null or a 404 that was already closed.
            if (response == null) {
                throw new ConnectException("Active max retries exceeded");
            }
            return response;
        } catch (Throwable e) {
            // sneakyThrow lets the checked ConnectException and IOException pass through a method
            // that declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        Call call = this.call;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public final void startTransfer(final Uri uri, final long start, final long totalSize, final long lastModified, final URL url) throws HttpResponseException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "paprika/1.0");
        if (lastModified > 0) {
            builder.header("Last-Modified", formatDate(lastModified));
        }
        if (start > 0) {
            try {
                // With start 100 and totalSize 1000 this sends "bytes 100-999/1000", which the
                // server side parses as start 100.
                builder.header("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", start, totalSize - 1, totalSize));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        final MediaType mediaType = MediaType.parse("application/octet-stream");
        builder.put(new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // Must equal the bytes copyFromUri writes from start to totalSize, or OkHttp
                // rejects the body length.
                return totalSize - start;
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                copyFromUri(uri, start, totalSize, url, bufferedSink.outputStream());
            }
        });

        Response response = null;
        try {
            response = executeWithRetry(builder);

            if (!response.isSuccessful()) {
                throw new HttpResponseException(response.code());
            }
        } finally {
            if (response != null) {
                // Only the body is closed here, also when the status was an error.
                response.body().close();
            }
        }
    }

    @Override
    public final void onProgress(final URL url, final Uri uri, final long start) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "paprika/1.0");
        if (start > 0) {
            // "bytes=100-" asks for everything from byte 100; a server that ignores it sends the
            // whole file without Content-Range, so fileStart stays 0.
            builder.header("Range", "bytes=" + start + "-");

        }

        Response response = executeWithRetry(builder);

        if (response == null) {
            throw new IOException("response is null.");
        } else if (response.isRedirect()) {
            String location = response.header("Location");
            if (location != null) {
                response.close();
                throw new HttpResponseException(response.code(), new URL(location));
            }
        }

        if (!response.isSuccessful()) {
            response.close();
            throw new HttpResponseException(response.code());
        }

        long fileStart = 0;

        // The server's answer, not the requested start, decides where writing begins, so a 200
        // answer restarts the file at 0.
        String content_range = response.header("Content-Range");
        if (content_range != null) {
            Pattern pattern = Pattern.compile("bytes (\\d+)-(\\d*).*");
            Matcher matcher = pattern.matcher(content_range);
            if (matcher.find()) {
                try {
                    fileStart = Long.parseLong(matcher.group(1));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        ResponseBody body = response.body();
        long contentLength = body.contentLength();
        long fileEnd = -1;
        // With fileStart 100 and a 900-byte body, fileEnd is 1000 and saveToUri must report 900
        // bytes. An unknown length of -1 skips the check.
        if (contentLength > 0) {
            fileEnd = fileStart + contentLength;
        }

        try {
            long size = saveToUri(url, body.byteStream(), uri, fileStart, contentLength);
            if (fileEnd != -1 && fileEnd != (fileStart + size)) {
                throw new IOException("Wrong transfer size.");
            }
        } finally {
            body.close();
        }

        // set file time stamp
        String lastModified = response.header("Last-Modified");
        if (lastModified != null) {
            long date = parseDate(lastModified);
            if (uri != null && date > 0) {
                if (!FileHelper.setLastModified(context, uri, date)) {
                    Log.e(getClass().getName(), "set modified time error: " + uri.getPath());
                }
            }
        }
    }

    // rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
