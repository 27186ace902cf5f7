package com.telvator.bfglib.bfgpurchase;

import android.content.Context;

import java.util.LinkedList;

/**
 * An IabHelper that queues asynchronous operations started while another one runs, up to the
 * queue size, and starts each on the main thread when the one before it ends. Only when the
 * queue is full does starting an operation throw IllegalStateException.
 */
public class bfgIabHelper extends IabHelper {
    private final int mQueueSize;
    /**
     * Each entry is {operation name, work}, started in the order queued.
     */
    private final LinkedList<Object[]> mQueue = new LinkedList<Object[]>();

    public bfgIabHelper(Context context, String base64PublicKey, int queueSize) {
        super(context, base64PublicKey);
        mQueueSize = queueSize;
    }

    @Override
    protected void startAsync(String operation, Runnable work) {
        // Only the check and the flag are done under the lock. Work started directly runs outside
        // it, on the caller's thread.
        synchronized (this) {
            if (isAsyncInProgress()) {
                // With a queue size of 0, no operation can wait and a second one always throws.
                if (mQueue.size() >= mQueueSize)
                    throw new IllegalStateException("Can't queue async operation (" + operation + "): "
                            + mQueueSize + " operations are waiting already.");
                mQueue.add(new Object[]{operation, work});
                return;
            }
            flagStartAsync(operation);
        }
        work.run();
    }

    @Override
    protected synchronized void flagEndAsync() {
        super.flagEndAsync();
        final Object[] next = mQueue.poll();
        if (next != null) {
            // The next operation is flagged before its work is posted, so one started in between
            // queues behind it instead of running alongside.
            flagStartAsync((String) next[0]);
            mHandler.post((Runnable) next[1]);
        }
    }

    @Override
    public void dispose() {
        synchronized (this) {
            // Waiting operations are dropped and never run.
            mQueue.clear();
        }
        super.dispose();
    }
}
