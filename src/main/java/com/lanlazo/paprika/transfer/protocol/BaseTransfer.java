/*
 * Provides the shared machinery for file transfers: subclasses supply startTransfer and
 * onProgress, while copyFromUri streams a content Uri into an output stream from a given offset
 * and saveToUri writes an input stream into a Uri at an offset. Both copy loops move 20 KiB chunks
 * and call throttle after each chunk. Through the optional ProgressListener they report STARTED,
 * then PROGRESS after every chunk, and COMPLETED in a finally block. throttle uses speedLimit, the
 * cancelled flag and the startBytes/startTime baseline, all of which persist on the instance
 * across calls. parseDate and formatDate convert between epoch milliseconds and HTTP-style date
 * strings.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.storage.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTransfer {
    protected Context context;
    protected ProgressListener listener;
    /**
     * Set by cancel and read by throttle, which stops waiting as soon as it is true; nothing here
     * resets it, so a cancelled instance stays cancelled.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Limit in bytes per second, because throttle computes the rate as bytes times 1000 over
     * milliseconds; 0 turns throttling off.
     */
    protected long speedLimit;

    public BaseTransfer(Context context) {
        this.context = context;
    }

    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public void setSpeedLimit(long speedLimit) {
        this.speedLimit = speedLimit;
    }

    public abstract void onProgress(URL url, Uri uri, long sentBytes) throws IOException;

    public abstract void startTransfer(Uri uri, long start, long totalSize, long lastModified, URL url) throws HttpResponseException;

    /**
     * Event codes passed as the last argument of ProgressListener.onStateChanged by both copy
     * loops.
     */
    public static final class TransferEvent {
        public static final int STARTED = 1;
        public static final int PROGRESS = 2;
        public static final int COMPLETED = 3;
    }

    /**
     * Baseline for throttle: the byte count and clock time at the first throttled chunk;
     * startBytes 0 means no baseline, so the next call takes a fresh one.
     */
    private long startBytes;
    private long startTime;

    // Sleeps in 100 ms steps while the average rate since the first call exceeds the limit.
    private void throttle(long lastBytes) {
        // Clearing the baseline means that enabling a limit later measures from that moment, not
        // from an old start.
        if (speedLimit == 0) {
            startBytes = 0;
            return;
        }

        if (startBytes == 0) {
            startTime = System.currentTimeMillis();
            startBytes = lastBytes;
        }

        // At most 100 rounds of 100 ms, so one call waits up to about ten seconds. Example: with
        // limit 100000, 300000 bytes after 2000 ms gives 150000, which is over the limit, so it
        // sleeps; lastBytes stays fixed, so the rate falls as time grows and reaches 100000 at
        // 3000 ms, after about ten sleeps.
        for (int i = 0; i < 100; i++) {
            if (cancelled.get())
                break;

            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - startTime;
            // Avoids dividing by zero when called within the same millisecond as the baseline.
            if (elapsedTime == 0) {
                break;
            }

            long bytesPerSec = (lastBytes - startBytes) * 1000 / (elapsedTime);
            if (bytesPerSec <= speedLimit) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns only the bytes copied in this call, not the running total, while listener offsets
     * count from sentBytes so they match positions in the whole file; both streams are closed on
     * exit, including the caller's os.
     */
    protected final long copyFromUri(Uri uri, long sentBytes, long totalBytes, URL url, OutputStream os) throws IOException {
        // 파일을 열어서 입력 스트림 준비
        InputStream raw = context.getContentResolver().openInputStream(uri);
        // skip may skip fewer bytes than asked, so it is repeated until sentBytes is reached.
        long skipped = 0;
        while (skipped < sentBytes) {
            long n = raw.skip(sentBytes - skipped);
            // A skip of zero or less means the source cannot reach the resume offset, for example
            // because it is shorter than sentBytes; the raw stream is closed here because no
            // finally block covers it yet.
            if (n <= 0) {
                raw.close();
                throw new IOException("Cannot skip to " + sentBytes);
            }
            skipped += n;
        }
        InputStream is = new BufferedInputStream(raw, 80 * 1024);
        byte[] buffer = new byte[20 * 1024];
        int bytesRead;
        long bytesTotal = sentBytes;
        if (listener != null) {
            listener.onStateChanged(url, uri, sentBytes, totalBytes, TransferEvent.STARTED);
        }
        try {
            // A read error escapes only after the finally block has sent COMPLETED and closed both
            // streams.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
                os.write(buffer, 0, bytesRead);
                bytesTotal += bytesRead;

                if (listener != null) {
                    listener.onStateChanged(url, uri, bytesTotal, totalBytes, TransferEvent.PROGRESS);
                }
                throttle(bytesTotal);
            }
        } finally {
            // COMPLETED fires before the streams are closed, and also on failure, carrying the
            // offset reached so far.
            if (listener != null) {
                listener.onStateChanged(url, uri, bytesTotal, totalBytes, TransferEvent.COMPLETED);
            }
            
            try {
                is.close();
                os.close();
            } catch (IOException ignored) { }
        }

        return bytesTotal - sentBytes;        
    }

    /**
     * Unparsable input is logged and yields 0, so callers get 0 instead of an exception.
     */
    protected static long parseDate(String date) {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        try {
            return inputDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * The day is written without zero padding, and the literal GMT suffix is appended after
     * formatting in the GMT zone.
     */
    protected static String formatDate(long date) {
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        outputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return outputDateFormat.format(new Date(date)) + " GMT";
    }

    /**
     * Returns the bytes written in this call. With a null uri the data is read and discarded
     * through a no-op stream, so counting, progress and throttling still run.
     */
    protected final long saveToUri(URL url, InputStream is, Uri uri, long sentBytes, long totalBytes) throws IOException {
        OutputStream os;
        if (uri != null) {
            if (!FileHelper.exists(context, uri) && !FileHelper.createFile(context, uri)) {
                throw new IOException("Failed to create file");
            }

            // "rw" keeps the held bytes without append mode, which would ignore the position below.
            OutputStream rawOS = context.getContentResolver().openOutputStream(uri, sentBytes > 0 ? "rw" : "w");
            // The cast requires the resolver to return a FileOutputStream; any other stream type
            // ends here with ClassCastException.
            FileChannel channel = ((FileOutputStream)rawOS).getChannel();
            if (sentBytes > 0) {
                // Resumed data lands at sentBytes, whatever the file's length.
                channel.position(sentBytes);
            }

            // Writes go through the positioned channel, so they start at sentBytes.
            os = new BufferedOutputStream(Channels.newOutputStream(channel), 80 * 1024);
        } else {
            // Only the single-byte write is overridden; the inherited array write calls it once
            // per byte, so every byte is dropped.
            os =  new OutputStream() {
                @Override
                public void write(int oneByte) {  }
            };
        }

        byte[] buffer = new byte[20 * 1024];
        int bytesRead;
        long bytesTotal = sentBytes;
        if (listener != null) {
            listener.onStateChanged(url, uri, sentBytes, totalBytes, TransferEvent.STARTED);
        }
        try {
            while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
                os.write(buffer, 0, bytesRead);
                bytesTotal += bytesRead;
                if (listener != null) {
                    listener.onStateChanged(url, uri, bytesTotal, totalBytes, TransferEvent.PROGRESS);
                }
                throttle(bytesTotal);
            }
        } finally {
            // Closed first, so the file is flushed before COMPLETED lets the task rename and stamp it.
            try {
                os.close();
                is.close();
            } catch (IOException ignored) { }

            if (listener != null) {
                listener.onStateChanged(url, uri, bytesTotal, totalBytes, TransferEvent.COMPLETED);
            }
        }

        return bytesTotal - sentBytes;
    }

    public interface ProgressListener {
        /**
         * Throwing from the COMPLETED call in a finally block replaces any exception already
         * coming from the copy loop.
         */
        void onStateChanged(URL url, Uri uri, long offset, long size, int event) throws FileNotFoundException;
    }

    /**
     * An inner class, so creating one needs an enclosing BaseTransfer instance; the status code is
     * kept privately, and url holds the request address when one is given.
     */
    public final class HttpResponseException extends IOException {
        private int code;
        public URL url;

        HttpResponseException(int responseCode) {
            super("response code: " + String.valueOf(responseCode));
            code = responseCode;
        }

        HttpResponseException(int responseCode, URL u) {
            this(responseCode);
            url = u;
        }
    }
}
