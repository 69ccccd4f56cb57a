/*
 * Microphone capture loop: start() opens an AudioRecord with the constructor's rate, channel,
 * encoding and buffer size. It then takes a buffer from the Callback, fills it and hands it back,
 * over and over, and releases the recorder when the loop ends. The Listener hears onStartRecord
 * once recording has begun and onStopRecord after release.
 */
package com.lordevia.wrapper;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records from the microphone into the buffers its Callback hands out, until stop().
 */
public class SBRecord {
    private static final String TAG = "SBRecord";

    public interface Listener {
        void onStartRecord();
        void onStopRecord();
    }

    public interface Callback {
        SBBufferData getRecordBuffer();
        void freeRecordBuffer(SBBufferData data);
    }

    private Callback mCallback;
    private Listener mListener;
    private int mSampleRate;
    private int mChannel;
    private int mEncoding;
    private int mBufferSize;
    /**
     * Volatile so that a stop() from another thread ends the loop at its next check.
     */
    private volatile boolean mRecording = false;

    public SBRecord(Callback callback, int sampleRate, int channel, int encoding, int bufferSize) {
        mCallback = callback;
        mSampleRate = sampleRate;
        mChannel = channel;
        mEncoding = encoding;
        mBufferSize = bufferSize;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Blocks until stop() is called, or until the callback has no buffer left to give.
     */
    public void start() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannel, mEncoding, mBufferSize);
        mRecording = true;
        record.startRecording();
        if (null != mListener) mListener.onStartRecord();

        while (mRecording) {
            SBBufferData data = mCallback.getRecordBuffer();
            if (null == data) {
                break;
            }
            // Reads up to the whole array, not mBufferSize; the read blocks, so stop() takes
            // effect only after the current read returns.
            int length = record.read(data.mData, 0, data.mData.length);
            // Negative error codes from read become 0, so the buffer is still handed back, marked
            // empty.
            data.setFilledSize(Math.max(length, 0));
            mCallback.freeRecordBuffer(data);
        }

        record.stop();
        record.release();
        SBLogHelper.d(TAG, "record end");
        if (null != mListener) mListener.onStopRecord();
    }

    public void stop() {
        mRecording = false;
    }
}
