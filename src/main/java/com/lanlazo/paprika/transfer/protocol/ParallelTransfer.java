/*
 * Runs every queued request through its own HttpTransferClient on a fixed thread pool. Ranged
 * items are uploaded with startTransfer, and the others are downloaded with onProgress. The first
 * IO failure cancels all clients still running, and it is rethrown once the pool has finished.
 * Cancel and speed-limit changes are forwarded to the clients in activeTasks.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ParallelTransfer extends QueuedTransfer {
    public ParallelTransfer(Context context) {
        super(context);
    }

    /**
     * Holds only clients whose transfer is running, so cancel and setSpeedLimit reach the live
     * ones.
     */
    private final List<HttpTransferClient> activeTasks = Collections.synchronizedList(new ArrayList<HttpTransferClient>());

    @Override
    public final void cancel() {
        super.cancel();
        synchronized (this.activeTasks) {
            for (HttpTransferClient task : activeTasks) {
                task.cancel();
            }
        }
    }

    @Override
    protected final void runTransfers(int parallels) throws IOException {
        // Zero or negative parallels still get one worker thread.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(parallels, 1));

        // Filled from worker threads, hence the synchronized list; only the first entry is
        // rethrown.
        final List<IOException> exceptions = Collections.synchronizedList(new ArrayList<IOException>());
        for (final RequestItem req : requests) {
            if (cancelled.get()) {
                break;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Tasks still queued when a cancel happens return without starting a client.
                    if (cancelled.get())
                        return;

                    try {
                        HttpTransferClient transfer = new HttpTransferClient(context);
                        transfer.setListener(listener);
                        transfer.setSpeedLimit(speedLimit);
                        // The client is registered before it starts, so a cancel arriving during
                        // the transfer can abort its call.
                        activeTasks.add(transfer);
                        try {
                            if (req.ranged) {
                                transfer.startTransfer(req.uri, req.start, req.totalSize, req.lastModified, req.url);
                            } else {
                                transfer.onProgress(req.url, req.uri, req.start);
                            }
                        } finally {
                            activeTasks.remove(transfer);
                        }
                    } catch (IOException e) {
                        // One failure stops all other transfers; their cancellation errors are
                        // also collected, but the first one added is the one reported.
                        cancel();
                        exceptions.add(e);
                    }
                }
            };
            executor.execute(runnable);
        }

        executor.shutdown();
        // Up to 1800 waits of 10 s, or five hours; after that, or after an interrupt, the method
        // goes on while tasks may still be running.
        for (int i = 0; i < 30 * 60; i++) {
            try {
                if (executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }

        if (exceptions.size() > 0) {
            throw exceptions.get(0);
        }
    }

    @Override
    public final void setSpeedLimit(long bytesPerSecond) {
        super.setSpeedLimit(bytesPerSecond);
        synchronized (this.activeTasks) {
            for (HttpTransferClient task : activeTasks) {
                task.setSpeedLimit(speedLimit);
            }
        }
    }
}
