package com.lordevia.api.receiver;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBBufferQueue;
import com.lordevia.wrapper.SBCommon;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBRecord;
import com.lordevia.wrapper.SBVoiceRecognition;

/**
 * Sound receiver class
 */
public class SBReceiver implements SBRecord.Listener, SBRecord.Callback, SBVoiceRecognition.Listener, SBVoiceRecognition.Callback {

    static {
        // The native engine must load before any wrapper calls into it. If the library is missing,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("AVsonicboom");
    }

    private static final String TAG = "SBReceiver";

    private Listener mListener;

    private Thread mRecordThread;
    private Thread mRecognitionThread;

    private SBRecord mRecord;
    private SBVoiceRecognition mRecognition;
    private SBBufferQueue mBufferQueue;

    private int mState = SBCommon.DEFAULT_STATE_STOP;

    /**
     * Constructor of SBReceiver
     * Default sample rate: 44100
     * Default buffer count: 3
     */
    public SBReceiver() {
        this(SBCommon.DEFAULT_SAMPLE_RATE, SBCommon.DEFAULT_BUFFER_COUNT);
    }

    /**
     * Constructor of SBReceiver
     * @param sampleRate sample rate
     * @param bufferCount buffer count
     */
    public SBReceiver(int sampleRate, int bufferCount) {
        // This is the size in bytes for 16-bit PCM at this rate and channel setting, and each
        // queue buffer uses it. For unsupported settings AudioRecord returns a negative error code
        // instead.
        int audioRecordMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, SBCommon.CHANNEL_IN, AudioFormat.ENCODING_PCM_16BIT);
        SBLogHelper.d(TAG, "AudioRecordMinBufferSize:" + audioRecordMinBufferSize + "  sampleRate:" + sampleRate);

        // bufferCount buffers cycle between the empty and full sides of the queue. For example,
        // the default of 3 lets recording run up to 3 buffers ahead of recognition.
        mBufferQueue = new SBBufferQueue(bufferCount, audioRecordMinBufferSize);

        mRecord = new SBRecord(this, sampleRate, SBCommon.CHANNEL_IN, AudioFormat.ENCODING_PCM_16BIT, audioRecordMinBufferSize);
        mRecord.setListener(this);

        mRecognition = new SBVoiceRecognition(this, sampleRate);
        mRecognition.setListener(this);
    }

    /**
     * Set Valid Band ID
     * @param validBandId valid band ID
     */
    public void setValidBandId(int validBandId) {
        mRecognition.setValidBandId(validBandId);
    }

    /**
     * Check whether two points are in the circle of user provided radius
     * @param lat1 latitude of the first point
     * @param lon1 longitude of the first point
     * @param lat2 latitude of the second point
     * @param lon2 longitude of the second point
     * @param radius user provided radius
     * @return true if in range; false not
     */
    public boolean isWithinRadius(float lat1, float lon1, float lat2, float lon2, float radius) {
        return mRecognition.isWithinRadius(lat1, lon1, lat2, lon2, radius);
    }
    /**
     * Find the relative distance of the user device to the AP
     * @param level input signal level
     * @param freq input frequency
     * @return distance from Access Point
     */

    public float distanceFromAP(float level, float freq) {
        return mRecognition.distanceFromAP(level, freq);
    }

    /**
     * Set SBReceiver listener
     * @param l Listener
     */
    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Initialize
     * @param cntxt is application context.
     */
    public void init(Context cntxt) {
        mRecognition.init(cntxt);
    }

    /**
     * Uninitialize
     */
    public void uninit() {
        mRecognition.uninit();
    }

    /**
     * Initialize Engine with credentials
     * @param cntxt is application context
     * @param companyId company ID
     * @param appId app ID
     */
    public void initWithoutRecording(Context cntxt, String companyId, String appId){
        mRecognition.initJni(cntxt, companyId, appId);
    }
    /**
     * Start recording
     * @param companyId company ID
     * @param appId app ID
     * @param tokenCount token count
     */
    public void start(final String companyId, final String appId, final int tokenCount) {
        // Start acts only from the stopped state, so repeated calls while recording are
        // ignored.
        if(SBCommon.DEFAULT_STATE_STOP == mState){
            mState = SBCommon.DEFAULT_STATE_START;

            // The queue is prepared before either thread starts, so the first getEmpty/getFull
            // calls see it ready.
            mBufferQueue.set();

            // The recognition consumer starts before the recorder that fills the buffers. Each
            // blocking start call gets its own thread.
            mRecognitionThread = new Thread(){
                @Override
                public void run() {
                    mRecognition.start(companyId, appId, tokenCount);
                }
            };

            if(null != mRecognitionThread) {
                mRecognitionThread.start();
            }

            mRecordThread = new Thread(){
                @Override
                public void run() {
                    mRecord.start();
                }
            };

            if(null != mRecordThread) {
                mRecordThread.start();
            }
        }
    }

    /**
     * Stop recording
     */
    public void stop() {
        if(SBCommon.DEFAULT_STATE_START == mState){
            mState = SBCommon.DEFAULT_STATE_STOP;

            SBLogHelper.d(TAG, "stop start");

            // Both loops are told to stop and the queue is reset before joining. join waits for
            // each run() to return, so it must come after the stop requests.
            mRecord.stop();
            mRecognition.stop();
            mBufferQueue.reset();

            if(null != mRecordThread) {
                try {
                    SBLogHelper.d(TAG, "wait record thread exit");
                    mRecordThread.join();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }finally {
                    // The reference is cleared even after an interrupt, so a later start creates a
                    // fresh thread.
                    mRecordThread = null;
                }
            }

            if(null != mRecognitionThread) {
                try {
                    SBLogHelper.d(TAG, "wait recognition thread exit");
                    mRecognitionThread.join();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }finally {
                    mRecognitionThread = null;
                }
            }

            SBLogHelper.d(TAG, "stop end");
        }
    }

    @Override
    public void onStartRecord() {
        SBLogHelper.d(TAG, "start record");
    }

    @Override
    public void onStopRecord() {
        SBLogHelper.d(TAG, "stop record");
    }

    @Override
    public SBBufferData getRecordBuffer() {
        // This is called from the record thread to get an empty buffer to fill. null is logged and
        // passed back as is.
        SBBufferData data = mBufferQueue.getEmpty();

        if(null == data){
            SBLogHelper.e(TAG, "get null empty buffer");
        }

        return data;
    }

    @Override
    public void freeRecordBuffer(SBBufferData data) {
        if(null != data) {
            // A filled buffer moves to the full side, where getRecognitionBuffer picks it up.
            if (!mBufferQueue.putFull(data)) {
                SBLogHelper.e(TAG, "put full buffer failed");
            }
        }
    }

    @Override
    public SBBufferData getRecognitionBuffer() {
        // This is called from the recognition thread. It returns the oldest recorded buffer, or
        // null.
        SBBufferData data = mBufferQueue.getFull();

        if(null == data){
            SBLogHelper.e(TAG, "get null full buffer");
        }

        return data;
    }

    @Override
    public void freeRecognitionBuffer(SBBufferData data) {
        if(null != data) {
            // A processed buffer goes back to the empty pool for the recorder to reuse.
            if ( !mBufferQueue.putEmpty(data)) {
                SBLogHelper.e(TAG, "put empty buffer failed");
            }
        }
    }

    @Override
    public void onStartRecognition() {
        SBLogHelper.d(TAG, "start recognition");
    }

    @Override
    public void onRecognition(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType, int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken) {
        SBLogHelper.d(TAG, "recognition:" + message);

        // The listener is optional. Without one, recognised messages are only logged.
        if(null != mListener) {
            mListener.onSBReceiver(userId, intMaxMultiplier, messageNum, bandId, messageType, partnerId, isNegative, partNumber, totalParts, message, validationToken);
        }
    }

    @Override
    public void onStopRecognition() {
        SBLogHelper.d(TAG, "stop recognition");
    }

    /**
     * Get Maximum Encoder Index
     * @return maximum encoder index
     */
    public int getMaxEncoderIndex(){
        return mRecognition.getMaxEncoderIndex();
    }

    /**
     * Interface class to return back information obtained from the callbacks
     */
    public interface Listener {
        void onSBReceiver(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType, int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken);
    }
}
