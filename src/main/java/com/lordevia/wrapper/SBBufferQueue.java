package com.lordevia.wrapper;

import java.util.LinkedList;

/**
 * A fixed set of buffers moving between an empty and a full queue. The get calls block until a
 * buffer is there; reset() wakes them with null and empties both queues until the next set().
 */
public class SBBufferQueue {
    private final int mCount;
    private final int mBufferSize;
    private final LinkedList<SBBufferData> mEmpty = new LinkedList<>();
    private final LinkedList<SBBufferData> mFull = new LinkedList<>();
    /**
     * False before set() and after reset(). While false, puts are refused and gets return null.
     */
    private boolean mReady = false;

    public SBBufferQueue(int count, int bufferSize) {
        mCount = count;
        mBufferSize = bufferSize;
    }

    public synchronized void set() {
        mEmpty.clear();
        mFull.clear();
        // Fresh buffers each time, so buffers taken before a reset never return to the queues.
        for (int i = 0; i < mCount; i++) {
            mEmpty.add(new SBBufferData(mBufferSize));
        }
        mReady = true;
    }

    public synchronized void reset() {
        mReady = false;
        mEmpty.clear();
        mFull.clear();
        // One monitor serves both queues, so every waiter is woken to check again.
        notifyAll();
    }

    public synchronized SBBufferData getEmpty() {
        return take(mEmpty);
    }

    public synchronized SBBufferData getFull() {
        return take(mFull);
    }

    public synchronized boolean putFull(SBBufferData data) {
        return put(mFull, data);
    }

    public synchronized boolean putEmpty(SBBufferData data) {
        return put(mEmpty, data);
    }

    private SBBufferData take(LinkedList<SBBufferData> queue) {
        while (mReady && queue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Interruption ends the wait with null, as reset does.
                return null;
            }
        }
        return mReady ? queue.poll() : null;
    }

    private boolean put(LinkedList<SBBufferData> queue, SBBufferData data) {
        if (!mReady) {
            // The buffer is dropped and the caller gets false.
            return false;
        }
        queue.add(data);
        notifyAll();
        return true;
    }
}
