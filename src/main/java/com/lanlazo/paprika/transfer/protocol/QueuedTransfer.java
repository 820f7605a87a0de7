/*
 * Base for transfers that collect requests first and run them in one batch. The startTransfer and
 * onProgress overrides only queue a RequestItem, and transfer() hands the queue to the subclass's
 * runTransfers and always empties it afterwards, even after a failure. Calls must therefore queue
 * everything before transfer() is called.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class QueuedTransfer extends BaseTransfer {
	/**
	 * One queued file: ranged items come from startTransfer and carry size and time; the others
	 * come from onProgress and carry only a start offset.
	 */
	protected class RequestItem {
        URL url;
        Uri uri;
        long start;
        long totalSize;
        long lastModified;
        boolean ranged = false;

        public RequestItem(URL url, Uri uri, long start) {
            this.url = url;
            this.uri = uri;
            this.start = start;
        }

        public RequestItem(URL url, Uri uri, long start, long totalSize, long lastModified) {
            this.ranged = true;
            this.url = url;
            this.uri = uri;
            this.start = start;
            this.totalSize = totalSize;
            this.lastModified = lastModified;
        }
    }

    public QueuedTransfer(Context context) {
        super(context);
    }

    /**
     * Adds are not synchronized while the clear in transfer() is, so queuing is expected to finish
     * before transfer() starts.
     */
    protected final List<RequestItem> requests = new ArrayList<>();

	@Override
	public final void startTransfer(
            final Uri uri,
            final long start,
            final long totalSize,
            final long lastModified,
            final URL url) {
        // Nothing is sent here; the item waits for transfer().
        requests.add(new RequestItem(url, uri, start, totalSize, lastModified));
	}
	
	@Override
	public final void onProgress(final URL url, final Uri uri, final long start) {
        requests.add(new RequestItem(url, uri, start));
	}

    protected abstract void runTransfers(int parallels) throws IOException;
	
	/**
	 * The finally block empties the queue on success or failure, so each call to transfer()
	 * handles only the items queued since the last one.
	 */
	public final void transfer(int parallels) throws IOException {
        try {
            runTransfers(parallels);
        } finally {
            // Locked on requests, the same lock RequestHandler holds while scanning this list.
            synchronized (requests) {
                requests.clear();
            }
        }
	}
}
