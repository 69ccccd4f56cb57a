/*
 * Bridges Java to a native decoder: callers drive it through the native init, band, start, decode,
 * stop and uninit methods, and native code reports back by invoking onRecognized and
 * onInitVRCallback. Decoded results are turned from bytes into strings and handed to the Callback
 * given at construction. Init status goes to the live SBAPIReceiverService instance instead.
 * Nothing in the Java code enforces an order of calls; it only holds the callback and the handle
 * field.
 */
package com.lordevia.core;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.wrapper.SBLogHelper;

@SuppressWarnings("unused")
public class VoiceDecoder {
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    /**
     * Set to 0 in the constructor and not touched again by any Java method in this class.
     */
    private long mNativeDecoder;
    private Callback mCallback;


    public static final int VOICE_DECODER_START = -1;
    public static final int VOICE_DECODER_END = -2;

    public interface Callback {
        void onVoiceDecoderResult(
                int companyMask,
                int intMaxMultiplier,
                int messageNum,
                int bandId,
                int messageType,
                int partnerId,
                int isNegative,
                int partNumber,
                int totalParts,
                String message,
                String validationToken);
    }

    public VoiceDecoder(Callback callback) {
        mCallback = callback;
        mNativeDecoder = 0;
    }

    // Callback from C code
    private void onRecognized(
            int companyMask,
            int intMaxMultiplier,
            int messageNum,
            int bandId,
            int messageType,
            int partnerId,
            int isNegative,
            int partNumber,
            int totalParts,
            byte[] message,
            byte[] validationToken) {

        // Results are dropped, with no conversion or logging, when no callback was supplied. Both
        // byte arrays are decoded with the platform default charset, and a null array would throw
        // before the callback runs.
        if(null != mCallback) {

            String s = new String(message);
            SBLogHelper.d("sbapi", "Message: " + s);
            mCallback.onVoiceDecoderResult(
                    companyMask,
                    intMaxMultiplier, messageNum, bandId, messageType, partnerId, isNegative, partNumber, totalParts, new String(message), new String(validationToken));
        }
    }
    /**
     * Only logs unless a callback exists and the service instance is set; the callback itself is
     * never invoked here, it just gates forwarding to onInitSuccess.
     */
    public void onInitVRCallback(int status, int level){
        Log.i("Receiver Init", "Status Code: " + status + ", Access Level: " + level );
        if(null != mCallback) {
            if(SBAPIReceiverService.instance != null){
                SBAPIReceiverService.instance.onInitSuccess(status, level);
            }

        }
    }
    public native void initVR(Context context, String token, String packageId, int type);
    public native void initVR(Context context, String token, String packageId);
    public native void setValidBandVR(int band);
    public native void startVR(int msgType, int algo);
    public native void decodeSB(byte[] buffer, int length);
    public native void stopVR();
    public native void uninitVR();
    public native int getMaxEncoderIndex();
    public native boolean isWithinRadius(float devlat, float devlong, float aplat, float aplong, float radius);
    public native float distanceFromAP(float level, float freq);
}
