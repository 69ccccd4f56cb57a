/*
 * Java side of the native encoder: declares the native entry points and receives native calls,
 * passing buffer requests, filled sizes and tokens on to a Callback. It sends the init status and
 * access level to whichever of the two sender singletons exist.
 */
package com.lordevia.core;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.sender.SBAPIAuthSender;
import com.lordevia.api.sender.SBAPISender;

@SuppressWarnings("unused")
public class VoiceEncoder {
    /**
     * Set to 0 here and not written by any Java code in this class.
     */
    private long mNativeEncoder;
    private Callback mCallback;

    public interface Callback {
        byte[] getVoiceEncoderBuffer();
        void freeVoiceEncoderBuffer(int filledBytesSize);
        void onVoiceEncoderToken(int[] token);
    }

    public VoiceEncoder(Callback callback) {
        mCallback = callback;
        mNativeEncoder = 0;
    }

    // Callbacks from C code
    private byte[] getVoiceEncoderBuffer() {
        // With no callback, the native side gets null instead of a buffer.
        return null != mCallback ? mCallback.getVoiceEncoderBuffer() : null;
    }

    private void freeVoiceEncoderBuffer(int filledBytesSize) {
        if (null != mCallback) {
            mCallback.freeVoiceEncoderBuffer(filledBytesSize);
        }
    }

    private void onVoiceEncoderToken(int[] token) {
        if (null != mCallback) {
            mCallback.onVoiceEncoderToken(token);
        }
    }

    /**
     * Logs the status and access level, then forwards them to SBAPISender.instance and
     * SBAPIAuthSender.instance: both are told when both exist, and neither when both are null.
     */
    public void onInitSBCallback(int status, int level) {
        Log.i("Sender Init", "Status Code: " + status + ", Access Level: " + level);
        if (SBAPISender.instance != null) {
            SBAPISender.instance.onInitSuccess(status, level);
        }
        if (SBAPIAuthSender.instance != null) {
            SBAPIAuthSender.instance.onInitSuccess(status, level);
        }
    }

    public native void initSB(Context context, String companyKey, String appKey, int type, int bandwidth);
    public native void startSB(int sampleRate, int bufferSize);
    /**
     * The encode methods differ in payload: single ints, an int token array with its length, date
     * parts, or validation strings. Every one takes bandwidth first.
     */
    public native void encodeMsgSB(int bandwidth, int[] tokens, int tokenLen);
    public native void encodeValidationSB(int bandwidth, int token, String presetNumber, String extraNumber, String validationCode, String expirationDate);
    public native void encodeSB(int bandwidth, int type, int partner, int multiplier, int number, int part, int total);
    public native void encodeTextSB(int bandwidth, int type, int partner, int[] message, int messageLen, int part, int total);
    public native void encodeMixSB(int bandwidth, int type, int partner, int[] tokens, int tokenLen, int number);
    public native void encodeWithDateSB(int bandwidth, int type, int partner, int multiplier, int number, int day, int month, int year);
    public native void stopSB();
    public native void uninitSB();
    public native int getMaxEncoderIndex();
}
