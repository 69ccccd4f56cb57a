/*
 * Runs one encode session per public start call, synchronously on the caller's thread. Each start
 * variant switches mState from stopped to started, calls initSB and startSB, and runs one encode
 * pass. With repeat true it keeps running passes while mState stays started, then calls stop,
 * stopSB and uninitSB and reports the finish. Each private pass fires onStartEncode, hands its
 * message to one VoiceEncoder encode method, waits out the mute interval in 20 ms sleeps, and
 * fires onEndEncode. VoiceEncoder calls back into getVoiceEncoderBuffer and
 * freeVoiceEncoderBuffer, which lend it buffers from the caller's pool through mBuf. stop() may
 * come from another thread, and the volatile mState is the only thing the loops poll to end early.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.util.Log;

import com.lordevia.core.VoiceEncoder;

/**
 * Bridges VoiceEncoder to a caller-supplied buffer pool and reports progress through an optional
 * Listener. mState is DEFAULT_STATE_START while encoding and DEFAULT_STATE_STOP when stopped;
 * every start variant runs only from the stopped state.
 */
public class SBEncoder implements VoiceEncoder.Callback {
    private final static String TAG = "SBEncoder";

    /**
     * Set only by init, and passed to initSB by every start variant, so a start before init hands
     * initSB a null context.
     */
    private Context mContext;
    /**
     * Pool supplied at construction. The two buffer callbacks skip it when it is null, and stop()
     * passes it a null buffer on each change from started to stopped.
     */
    private Callback mCallback;
    /**
     * Read at every notification point rather than captured per session, so a listener set or
     * cleared mid-session takes effect at the next notification.
     */
    private Listener mListener;
    /**
     * Holder of the byte array most recently lent to VoiceEncoder. freeVoiceEncoderBuffer stamps
     * the filled size on this same object and returns it, so each free pairs with the latest
     * successful get.
     */
    private SBBufferData mBuf;
    /**
     * Built with this as its callback, so the encoder's buffer requests and token reports arrive
     * in the three override methods at the end of this class.
     */
    private VoiceEncoder mVoiceEncoder;
    /**
     * volatile because stop() may run on a different thread from the start loop and the mute wait;
     * the keyword guarantees those loops see the new value on their next check.
     */
    private volatile int mState = SBCommon.DEFAULT_STATE_STOP;

    public SBEncoder(Callback callback) {
        mCallback      = callback;
        // The encoder exists from construction on, so getMaxEncoderIndex works before init or any
        // start.
        mVoiceEncoder = new VoiceEncoder(this);

    }

    /**
     * Passing null turns off all progress notifications, since every one is null-checked before it
     * is sent.
     */
    public void setListener(Listener listener) {
        mListener = listener;
        SBLogHelper.d(TAG, "setListener onSinToken " + mListener);
    }

    public void init(Context context)
	{
		mContext = context;
	}

	public void uninit()
	{

	}

	/**
	 * The encoder begins stopped, so this is true until a start call sets mState to
	 * DEFAULT_STATE_START.
	 */
	public final boolean isStoped()
	{
		return SBCommon.DEFAULT_STATE_STOP == mState;
	}

    /**
     * Delegates straight to VoiceEncoder; the value is not checked or cached here.
     */
    public int getMaxEncoderIndex() {return mVoiceEncoder.getMaxEncoderIndex();}

	/**
	 * Within one session, onBeginEncode fires once after startSB, then onStartEncode and
	 * onEndEncode bracket each pass that runs, then onFinishEncode fires once after stopSB. With
	 * repeat false the order is begin, start, end, finish. If stop() lands before the first pass,
	 * only begin and finish fire.
	 */
	public interface Listener {
        void onStartEncode();
        void onBeginEncode();
		void onEndEncode();
		void onFinishEncode();
    }

    /**
     * getEncodeBuffer may return null, which getVoiceEncoderBuffer passes on to VoiceEncoder as a
     * null array. freeEncodeBuffer receives either a lent buffer with its filled size set, or null
     * from stop(), so implementations must accept null.
     */
    public interface Callback {
        SBBufferData getEncodeBuffer();
        void freeEncodeBuffer(SBBufferData buffer);
    }

/**
 * Blocks until the session ends. With repeat false that is one pass plus about muteInterval ms;
 * with repeat true it blocks until stop() runs on another thread. A call made while already
 * started does nothing but log. The encoder receives only tokens[0..tokenLen).
 */
public void start(int sampleRate, int bufferSize, String companyKey, String applicationKey, int[] tokens, int tokenLen, int muteInterval, boolean repeat, String validationCode, int bandwidth)
    {
        SBLogHelper.d(TAG, "start");
        if (isStoped()) {
            // mState is switched before any encoder work, so a concurrent second start skips. A
            // stop() during initSB or startSB makes the first pass skip its work, while stopSB and
            // uninitSB still run below.
            mState = SBCommon.DEFAULT_STATE_START;

            mVoiceEncoder.initSB(mContext, companyKey, applicationKey, 0, bandwidth);
            SBLogHelper.d("sonicboom", "encode start SV");
            mVoiceEncoder.startSB(sampleRate, bufferSize);
            if (null != mListener) mListener.onBeginEncode();

            boolean first = false;
            // A do-while always runs one pass, even with repeat false. With repeat true, it loops
            // until stop() sets mState to DEFAULT_STATE_STOP.
            do {
                SBLogHelper.d(TAG, "encode start");
                encode(tokens, tokenLen, muteInterval, first, bandwidth);
                first = repeat;
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && SBCommon.DEFAULT_STATE_START == mState);

            // stop() runs first so mState is DEFAULT_STATE_STOP and the pool gets its null release
            // before stopSB and uninitSB. Listeners see onFinishEncode after stopSB but before uninitSB.
            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) mListener.onFinishEncode();
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }

    /**
     * A pass does nothing, with no listener calls, once stop() has run. The log loop reads
     * tokens[i] for every i below tokenLen, so a tokenLen above tokens.length throws
     * ArrayIndexOutOfBoundsException here, before encodeMsgSB is reached.
     */
    private void encode(int[] tokens, int tokenLen, int muteInterval, boolean isRepeat, int bandwidth) {
        if (SBCommon.DEFAULT_STATE_START == mState) {
            if (null != mListener) mListener.onStartEncode();

            for(int i = 0; i < tokenLen; i++)
            {
                SBLogHelper.d("SBEncoder/", "send i"+ i + "  token:" + tokens[i] +", token char : "+(char)tokens[i] + "int : "+tokens[i]);
            }
            // Concatenating the array itself logs its identity, not its contents.
            SBLogHelper.d("SBEncoder/", "  token:" + tokens +", token len : "+tokenLen);

            mVoiceEncoder.encodeMsgSB(bandwidth, tokens, tokenLen);

            // Sleeps in 20 ms steps and rechecks mState before each one, so stop() cuts the pause
            // short within about 20 ms. The total rounds up to a multiple of 20: muteInterval 50
            // sleeps at i = 0, 20 and 40, which is 60 ms. Zero or a negative value skips the wait.
            // An InterruptedException is only printed, and the wait continues.
            if (muteInterval > 0) {
                for (int i = 0; SBCommon.DEFAULT_STATE_START == mState && (i < muteInterval); i += 20) {
                    try {Thread.sleep(20);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            // mState is no longer DEFAULT_STATE_START only when stop() ran during this pass.
            // onEndEncode still fires in that case.
            if (SBCommon.DEFAULT_STATE_START != mState) SBLogHelper.d(TAG, "encode force stop");
            if (null != mListener) mListener.onEndEncode();
        }

    }

    /**
     * Same session flow as the token-array variant, but each pass goes through encode(String, ...)
     * to encodeValidationSB. CompanyId goes to initSB and is also handed to each pass, which only
     * logs it.
     */
    public void start(int sampleRate,
                      int bufferSize,
                      String CompanyId,
                      String ApplicationId,
                      int token,
                      int muteInterval,
                      boolean repeat,
                      String validation_code,
                      String presetNumber,
                      String extraNumber,
                      String expirationDate,
                      int bandwidth){
        SBLogHelper.d(TAG, "start");
        if (isStoped()) {
            mState = SBCommon.DEFAULT_STATE_START;
            Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: " + CompanyId + ", App Id: "+ ApplicationId);
            mVoiceEncoder.initSB(mContext, CompanyId, ApplicationId, 0, bandwidth);
            SBLogHelper.d("sonicboom", "encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferSize);
            mVoiceEncoder.startSB(sampleRate, bufferSize);
            if (null != mListener) mListener.onBeginEncode();

            boolean first = false;
            do {
                SBLogHelper.d(TAG, "encode start");
                encode(CompanyId, token, muteInterval, validation_code, presetNumber, extraNumber, expirationDate, bandwidth);
                first = repeat;
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && SBCommon.DEFAULT_STATE_START == mState);

            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) mListener.onFinishEncode();
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }

    /**
     * Same session flow; each pass sends one numeric token together with its part number and part
     * total through encodeSB.
     */
    public void start(int sampleRate,
                      int bufferSize,
                      String CompanyId,
                      String ApplicationId,
                      int token_type,
                      int token_part,
                      int message_multiplier,
                      int token,
                      int part_num,
                      int numTotalParts,
                      int muteInterval,
                      boolean repeat, int bandwidth){
        SBLogHelper.d(TAG, "start");
        if (isStoped()) {
            mState = SBCommon.DEFAULT_STATE_START;
            Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: " + CompanyId + ", App Id: "+ ApplicationId);
            mVoiceEncoder.initSB(mContext, CompanyId, ApplicationId, 0, bandwidth);
            SBLogHelper.d("sonicboom", "encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferSize);
            mVoiceEncoder.startSB(sampleRate, bufferSize);
            if (null != mListener) mListener.onBeginEncode();

            boolean first = false;
            do {
                SBLogHelper.d(TAG, "encode start");
                encode(token_type, token_part,message_multiplier , token, part_num, numTotalParts, muteInterval, first, bandwidth);
                first = repeat;
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && SBCommon.DEFAULT_STATE_START == mState);

            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) mListener.onFinishEncode();
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }
    /**
     * Same session flow; each pass sends the int array message with its length through
     * encodeTextSB, along with the part number and part total.
     */
    public void startText(int sampleRate,
                          int bufferSize,
                          String CompanyId,
                          String ApplicationId,
                          int token_type,
                          int token_part,

                          int[] token,
                          int tokenlen,
                          int part_num,
                          int numTotalParts,
                          int muteInterval,
                          boolean repeat, int bandwidth){
        SBLogHelper.d(TAG, "start");
        if (isStoped()) {
            mState = SBCommon.DEFAULT_STATE_START;
            Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: " + CompanyId + ", App Id: "+ ApplicationId);
            mVoiceEncoder.initSB(mContext, CompanyId, ApplicationId, 0, bandwidth);
            SBLogHelper.d("sonicboom", "encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferSize);
            mVoiceEncoder.startSB(sampleRate, bufferSize);
            if (null != mListener) mListener.onBeginEncode();

            boolean first = false;
            do {
                SBLogHelper.d(TAG, "encode start");
                encodeText(token_type, token_part,token, tokenlen, part_num, numTotalParts, muteInterval, bandwidth);
                first = repeat;
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && SBCommon.DEFAULT_STATE_START == mState);

            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) mListener.onFinishEncode();
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }
    /**
     * Same session flow; each pass sends a text array and a numeric token together in one
     * encodeMixSB call.
     */
    public void startMixed(int sampleRate,
                           int bufferSize,
                           String CompanyId,
                           String ApplicationId,
                           int token_type,
                           int token_part,
                           int[] text_token,
                           int text_token_len,
                           int token,
                           int muteInterval,
                           boolean repeat, int bandwidth) {
        SBLogHelper.d(TAG, "start");
        if (isStoped()) {
            mState = SBCommon.DEFAULT_STATE_START;

            Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: " + CompanyId + ", App Id: "+ ApplicationId);
            mVoiceEncoder.initSB(mContext, CompanyId, ApplicationId, 0, bandwidth);
            SBLogHelper.d("sonicboom", "encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferSize);
            mVoiceEncoder.startSB(sampleRate, bufferSize);
            if (null != mListener) mListener.onBeginEncode();

            boolean first = false;
            do {
                SBLogHelper.d(TAG, "encode start");
                encodeMixed(token_type, token_part, text_token, text_token_len, token, muteInterval, bandwidth);
                first = repeat;
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && SBCommon.DEFAULT_STATE_START == mState);

            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) mListener.onFinishEncode();
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }

    /**
     * The caller passes message_multiplier before token, encodeWithExpiration takes token first,
     * and encodeWithDateSB takes message_multiplier first again. The names match at each hop, so
     * the values reach the encoder in the caller's meaning. The expiration day, month and year
     * travel as three separate ints.
     */
    public void startWithExpiration(int sampleRate,
                                    int bufferSize,
                                    String CompanyId,
                                    String ApplicationId,
                                    int token_type,
                                    int token_part,
                                    int message_multiplier,
                                    int token,
                                    int expirationDate,
                                    int expirationMonth,
                                    int expirationYear,
                                    int muteInterval,
                                    boolean repeat, int bandwidth) {
        SBLogHelper.d(TAG, "start");
        if (isStoped()) {
            mState = SBCommon.DEFAULT_STATE_START;

            Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: " + CompanyId + ", App Id: "+ ApplicationId);
            mVoiceEncoder.initSB(mContext, CompanyId, ApplicationId, 0, bandwidth);
            SBLogHelper.d("sonicboom", "encode start SB (sampleRate: " + sampleRate + ", bufferSize: " + bufferSize);
            mVoiceEncoder.startSB(sampleRate, bufferSize);
            if (null != mListener) mListener.onBeginEncode();

            boolean first = false;
            do {
                SBLogHelper.d(TAG, "encode start");
                encodeWithExpiration(token_type, token_part, token, message_multiplier, expirationDate,
                        expirationMonth, expirationYear, muteInterval, bandwidth);
                first = repeat;
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && SBCommon.DEFAULT_STATE_START == mState);

            stop();
            mVoiceEncoder.stopSB();
            if (null != mListener) mListener.onFinishEncode();
            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }

    /**
     * Parameter order differs from startWithExpiration's: token comes before message_multiplier
     * here. A new caller must match it by name, not by position.
     */
    private void encodeWithExpiration(int token_type,
                                      int token_part,
                                      int token,
                                      int message_multiplier,
                                      int expirationDate,
                                      int expirationMonth,
                                      int expirationYear,
                                      int muteInterval, int bandwidth) {

        if (SBCommon.DEFAULT_STATE_START == mState) {
            if (null != mListener) mListener.onStartEncode();


            Log.d("bbbtext","msg num : "+token);
            mVoiceEncoder.encodeWithDateSB(bandwidth, token_type, token_part,message_multiplier, token, expirationDate, expirationMonth, expirationYear);

            if (muteInterval > 0) {
                for (int i = 0; SBCommon.DEFAULT_STATE_START == mState && (i < muteInterval); i += 20) {
                    try {Thread.sleep(20);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            if (SBCommon.DEFAULT_STATE_START != mState) Log.d(TAG, "encode force stop");
            if (null != mListener) mListener.onEndEncode();
        }

    }


    /**
     * One mixed pass. The text array and the numeric token go to the encoder in a single call, so
     * stop() can only shorten the mute wait that follows, not split the message.
     */
    private void encodeMixed(int token_type,
                             int token_part,
                             int[] text_token,
                             int text_token_len,
                             int token,
                             int muteInterval, int bandwidth) {

        if (SBCommon.DEFAULT_STATE_START == mState) {
            if (null != mListener) mListener.onStartEncode();

            Log.d("bbbtext","msg num : "+token);
            mVoiceEncoder.encodeMixSB(bandwidth, token_type, token_part, text_token, text_token_len, token);


            if (muteInterval > 0) {
                for (int i = 0; SBCommon.DEFAULT_STATE_START == mState && (i < muteInterval); i += 20) {
                    try {Thread.sleep(20);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            if (SBCommon.DEFAULT_STATE_START != mState) Log.d(TAG, "encode force stop");
            if (null != mListener) mListener.onEndEncode();
        }

    }


    /**
     * One text pass. messagelen is passed on with the array unchanged, so the caller's length is
     * the only bound on what the encoder reads.
     */
    private void encodeText(int token_type,
                            int token_part,
                            int[] message,
                            int messagelen,
                            int part_num,
                            int numTotalParts,
                            int muteInterval, int bandwidth) {

        if (SBCommon.DEFAULT_STATE_START == mState) {
            if (null != mListener) mListener.onStartEncode();

            // toString on an int array logs its identity, not its elements.
            Log.d("bbbtext","msg num : "+message.toString());
            mVoiceEncoder.encodeTextSB(bandwidth, token_type, token_part, message, messagelen, part_num, numTotalParts);

            if (muteInterval > 0) {
                for (int i = 0; SBCommon.DEFAULT_STATE_START == mState && (i < muteInterval); i += 20) {
                    try {Thread.sleep(20);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            if (SBCommon.DEFAULT_STATE_START != mState) Log.d(TAG, "encode force stop");
            if (null != mListener) mListener.onEndEncode();
        }

    }

    /**
     * One numeric pass via encodeSB. The mute wait and the stop check follow the same 20 ms scheme
     * as the other passes.
     */
    private void encode(int token_type,
                        int token_part,
                        int message_multiplier,
                        int token,
                        int part_num,
                        int numTotalParts,
                        int muteInterval,
                        boolean isRepeat, int bandwidth) {

        if (SBCommon.DEFAULT_STATE_START == mState) {
            if (null != mListener) mListener.onStartEncode();

            Log.d("bbbtext","msg num : "+token);
            mVoiceEncoder.encodeSB(bandwidth, token_type, token_part,message_multiplier, token, part_num, numTotalParts);


            if (muteInterval > 0) {
                for (int i = 0; SBCommon.DEFAULT_STATE_START == mState && (i < muteInterval); i += 20) {
                    try {Thread.sleep(20);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            if (SBCommon.DEFAULT_STATE_START != mState) Log.d(TAG, "encode force stop");
            if (null != mListener) mListener.onEndEncode();
        }
    }

    /**
     * CompanyId is only logged in this pass, since the encoder already received it through initSB.
     * The validation code, preset and extra numbers and expiration string go to encodeValidationSB
     * as given.
     */
    private void encode(String CompanyId,
                        int token,
                        int muteInterval,
                        String validation_code,
                        String presetNumber,
                        String extraNumber,
                        String expirationDate,
                        int bandwidth) {

        if (SBCommon.DEFAULT_STATE_START == mState) {
            if (null != mListener) mListener.onStartEncode();
            SBLogHelper.d("sonicboom", "EncodeSB (companyId: " + CompanyId + ", messageNumber: " + token + ")");
            mVoiceEncoder.encodeValidationSB(bandwidth, token, presetNumber, extraNumber, validation_code, expirationDate);
            if (muteInterval > 0) {
                for (int i = 0; SBCommon.DEFAULT_STATE_START == mState && (i < muteInterval); i += 20) {
                    try {Thread.sleep(20);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            if (SBCommon.DEFAULT_STATE_START != mState) SBLogHelper.d(TAG, "encode force stop");
            if (null != mListener) mListener.onEndEncode();
        }
    }

    /**
     * Idempotent: only the change from started to stopped releases the pool with null. It can be called from
     * another thread to end a repeat loop or a pause.
     */
    public void stop()
    {
        SBLogHelper.d(TAG, "stop start");
        // Only the change from started to stopped does any work, so the extra stop() at the end of
        // each start variant is harmless after an earlier external stop.
        if (SBCommon.DEFAULT_STATE_START == mState)
        {
            mState = SBCommon.DEFAULT_STATE_STOP;
            SBLogHelper.d("sonicboom", "encode stop SV");
            // A null buffer, unlike the lent holder passed by freeVoiceEncoderBuffer.
            mCallback.freeEncodeBuffer(null);
        }
        SBLogHelper.d(TAG, "stop end");
    }

    /**
     * Stores the byte count the encoder reports on mBuf, the holder of the last array handed out,
     * and returns that holder to the pool. With no callback the report is dropped.
     */
    @Override public void freeVoiceEncoderBuffer(int filledBytesSize)
    {
        if (null != mCallback) {
            SBLogHelper.d(TAG, "onFreeBuffer start");
            mBuf.setFilledSize(filledBytesSize);
            mCallback.freeEncodeBuffer(mBuf);
            SBLogHelper.d(TAG, "onFreeBuffer end ");
        }
    }

    /**
     * VoiceEncoder sees only the raw byte array; keeping the holder in mBuf is what lets
     * freeVoiceEncoderBuffer give the pool back the same object. If the pool or callback is null,
     * the result is null and mBuf keeps its earlier value.
     */
    @Override public byte[] getVoiceEncoderBuffer()
    {
        SBLogHelper.d(TAG, "onGetBuffer");
        if (null != mCallback) {
            SBLogHelper.d(TAG, "onGetBuffer start");
            SBBufferData buffer = mCallback.getEncodeBuffer();
            if (null != buffer) {
                mBuf = buffer;
                SBLogHelper.d(TAG, "onGetBuffer end :" + buffer.mData + "   len:" + buffer.mData.length);
                return buffer.mData;
            }
        }

        return null;
    }

    /**
     * Only logs the token count; tokens are not forwarded, since Listener has no method that takes
     * them.
     */
    @Override public void onVoiceEncoderToken(int[] token)
    {
        SBLogHelper.d(TAG, "onSinToken");
        if ((null != token) && (null != mListener)) {
            SBLogHelper.d(TAG, "onSinToken " + token.length);
        }

    }


}
