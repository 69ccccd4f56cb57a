/*
 * Recognition loop around VoiceDecoder. The constructor registers this object as the decoder's
 * callback. start() starts the decoder, then takes full buffers from its Callback, decodes each
 * and hands it back until stopped or given null, and finally stops the decoder. Each decoder
 * result arrives through onVoiceDecoderResult and is passed on to the Listener; the remaining
 * methods delegate straight to the decoder.
 */
package com.lordevia.wrapper;

import android.content.Context;

import com.lordevia.core.VoiceDecoder;

/**
 * Feeds recorded buffers to the engine's decoder and hands each recognised message to its Listener.
 */
public class SBVoiceRecognition implements VoiceDecoder.Callback {
    private static final String TAG = "SBVoiceRecognition";

    public interface Listener {
        void onStartRecognition();
        void onRecognition(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType, int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken);
        void onStopRecognition();
    }

    public interface Callback {
        SBBufferData getRecognitionBuffer();
        void freeRecognitionBuffer(SBBufferData data);
    }

    private Callback mCallback;
    private Listener mListener;
    private Context mContext;
    private VoiceDecoder mVoiceDecoder;
    /**
     * Volatile so that stop() from another thread ends the loop at its next check.
     */
    private volatile boolean mRunning = false;

    public SBVoiceRecognition(Callback callback, int sampleRate) {
        mCallback = callback;
        mVoiceDecoder = new VoiceDecoder(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void uninit() {
        mVoiceDecoder.uninitVR();
    }

    /**
     * Runs the engine's key check, which reports through VoiceDecoder.onInitVRCallback.
     */
    public void initJni(Context context, String companyId, String appId) {
        mVoiceDecoder.initVR(context, companyId, appId);
    }

    public void setValidBandId(int validBandId) {
        mVoiceDecoder.setValidBandVR(validBandId);
    }

    public boolean isWithinRadius(float lat1, float lon1, float lat2, float lon2, float radius) {
        return mVoiceDecoder.isWithinRadius(lat1, lon1, lat2, lon2, radius);
    }

    public float distanceFromAP(float level, float freq) {
        return mVoiceDecoder.distanceFromAP(level, freq);
    }

    public int getMaxEncoderIndex() {
        return mVoiceDecoder.getMaxEncoderIndex();
    }

    /**
     * Blocks, decoding full buffers, until stop() is called or no buffer is left.
     */
    public void start(String companyId, String appId, int tokenCount) {
        mRunning = true;
        // The decoder is started before onStartRecognition, so the listener hears only once
        // decoding can take input.
        mVoiceDecoder.startVR(VoiceDecoder.TYPE_1, 0);
        if (null != mListener) mListener.onStartRecognition();

        while (mRunning) {
            SBBufferData data = mCallback.getRecognitionBuffer();
            if (null == data) {
                break;
            }
            // Only the filled prefix is decoded; a buffer whose filled size is 0 passes a length
            // of 0.
            mVoiceDecoder.decodeSB(data.mData, data.getFilledSize());
            mCallback.freeRecognitionBuffer(data);
        }

        // Reached on stop() or on a null buffer; the decoder is stopped before onStopRecognition
        // is sent.
        mVoiceDecoder.stopVR();
        SBLogHelper.d(TAG, "recognition end");
        if (null != mListener) mListener.onStopRecognition();
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void onVoiceDecoderResult(int companyMask, int intMaxMultiplier, int messageNum, int bandId, int messageType, int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken) {
        if (null != mListener) {
            // The decoder's companyMask is passed as the Listener's userId argument, and the other
            // fields keep their order.
            mListener.onRecognition(companyMask, intMaxMultiplier, messageNum, bandId, messageType, partnerId, isNegative, partNumber, totalParts, message, validationToken);
        }
    }
}
