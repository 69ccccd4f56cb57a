/*
 * Turns message parameters into sound. Each play variant starts a new thread that hands its
 * arguments to SBEncoder, together with the sample rate and the AudioTrack minimum buffer size.
 * SBEncoder takes the one shared buffer through getEncodeBuffer and returns it filled through
 * freeEncodeBuffer, which writes it to the AudioTrack. onBeginEncode starts playback and
 * onFinishEncode stops it, and each then tells the Listener. init() builds the AudioTrack and
 * uninit() releases it together with the encoder.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBCommon;
import com.lordevia.wrapper.SBEncoder;
import com.lordevia.wrapper.SBLogHelper;

/**
 * Plays what SBEncoder encodes through an AudioTrack. Each play call encodes on a thread of its
 * own; the Listener hears when the sound starts and when it has ended.
 */
public class SBSender implements SBEncoder.Callback, SBEncoder.Listener {
    private static final String TAG = "SBSender";

    public interface Listener {
        void onSBSenderStart();
        void onSBSenderEnd();
    }

    /**
     * Fixed at the library default; the same rate goes to getMinBufferSize, the AudioTrack and
     * every encoder start.
     */
    private final int mSampleRate = SBCommon.DEFAULT_SAMPLE_RATE;
    private final int mBufferSize;
    private final SBBufferData mBuffer;
    private final SBEncoder mEncoder;
    private AudioTrack mAudioTrack;
    private Listener mListener;

    public SBSender() {
        // One size serves three places: the shared SBBufferData, the AudioTrack's buffer and the
        // size passed to each encoder start.
        mBufferSize = AudioTrack.getMinBufferSize(mSampleRate, SBCommon.CHANNEL_OUT, AudioFormat.ENCODING_PCM_16BIT);
        // A single buffer reused for every encoded chunk; getEncodeBuffer hands out this same
        // object each time.
        mBuffer = new SBBufferData(mBufferSize);
        // The sender is both the encoder's callback, which supplies and receives buffers, and its
        // listener, which hears the encode stages.
        mEncoder = new SBEncoder(this);
        mEncoder.setListener(this);
    }

    /**
     * Until this runs mAudioTrack is null: encoded data is dropped and playback never starts, but
     * the Listener is still told of start and end.
     */
    public void init(Context context) {
        mEncoder.init(context);
        // MODE_STREAM means data arrives chunk by chunk through write() rather than as one
        // preloaded clip.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, SBCommon.CHANNEL_OUT,
                AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void uninit() {
        mEncoder.uninit();
        // Before init the null check skips the track, while the encoder is uninitialised in either
        // case.
        if (null != mAudioTrack) mAudioTrack.release();
    }

    public void stop() {
        mEncoder.stop();
    }

    public int getMaxEncoderIndex() {
        return mEncoder.getMaxEncoderIndex();
    }

    /**
     * Each play variant returns at once, and the encoder's start runs on a new thread until it
     * returns; results show only through the Listener. Here repeat comes before muteInterval,
     * while the encoder takes muteInterval first.
     */
    public void play(final String comp, final String branch, final int messageT, final boolean repeat, final int muteInterval,
                     final String messageId, final String validFrom, final String validTo, final String messageTitle, final int band) {
        new Thread() {
            @Override
            public void run() {
                mEncoder.start(mSampleRate, mBufferSize, comp, branch, messageT, muteInterval, repeat, messageId, validFrom, validTo, messageTitle, band);
            }
        }.start();
    }

    /**
     * Same thread pattern; the ints reach the encoder unchanged, with muteInterval again moved
     * ahead of repeat.
     */
    public void play(final String comp, final String branch, final int messageT, final int partnerId, final int messageMultiplier,
                     final int messageNum, final int partNum, final int totalParts, final boolean repeat, final int muteInterval, final int band) {
        new Thread() {
            @Override
            public void run() {
                mEncoder.start(mSampleRate, mBufferSize, comp, branch, messageT, partnerId, messageMultiplier, messageNum, partNum, totalParts, muteInterval, repeat, band);
            }
        }.start();
    }

    public void play(final String comp, final String branch, final int[] tokens, final int tokenLen, final boolean repeat,
                     final int muteInterval, final String messageId, final int band) {
        new Thread() {
            @Override
            public void run() {
                mEncoder.start(mSampleRate, mBufferSize, comp, branch, tokens, tokenLen, muteInterval, repeat, messageId, band);
            }
        }.start();
    }

    /**
     * Text form: the token array and its length go to startText together with the part number and
     * the total number of parts.
     */
    public void playText(final String comp, final String branch, final int messageT, final int partnerId, final int[] tokens, final int tokenLen,
                         final int partNum, final int totalParts, final boolean repeat, final int muteInterval, final int band) {
        new Thread() {
            @Override
            public void run() {
                mEncoder.startText(mSampleRate, mBufferSize, comp, branch, messageT, partnerId, tokens, tokenLen, partNum, totalParts, muteInterval, repeat, band);
            }
        }.start();
    }

    public void playMixed(final String comp, final String branch, final int messageT, final int partnerId, final int[] tokens, final int tokenLen,
                          final int messageNumber, final boolean repeat, final int muteInterval, final int band) {
        new Thread() {
            @Override
            public void run() {
                mEncoder.startMixed(mSampleRate, mBufferSize, comp, branch, messageT, partnerId, tokens, tokenLen, messageNumber, muteInterval, repeat, band);
            }
        }.start();
    }

    /**
     * The encoder gets messageNumber before date, month and year, not in this parameter order.
     */
    public void playWithExpiration(final String comp, final String branch, final int messageT, final int partnerId, final int messageMultiplier,
                                   final int date, final int month, final int year, final int messageNumber,
                                   final boolean repeat, final int muteInterval, final int band) {
        new Thread() {
            @Override
            public void run() {
                mEncoder.startWithExpiration(mSampleRate, mBufferSize, comp, branch, messageT, partnerId, messageMultiplier, messageNumber,
                        date, month, year, muteInterval, repeat, band);
            }
        }.start();
    }

    @Override
    public SBBufferData getEncodeBuffer() {
        // Returns the same object on every call, so each fill overwrites the previous chunk.
        return mBuffer;
    }

    /**
     * Writes the buffer's filled bytes to the AudioTrack; null (from SBEncoder.stop) writes nothing.
     */
    @Override
    public void freeEncodeBuffer(SBBufferData buffer) {
        if (null != buffer && null != mAudioTrack) {
            // Only the filled prefix is written; in MODE_STREAM this write blocks until the track
            // has room, holding back whichever thread calls it.
            mAudioTrack.write(buffer.mData, 0, buffer.getFilledSize());
        }
    }

    @Override
    public void onStartEncode() {
    }

    @Override
    public void onBeginEncode() {
        SBLogHelper.d(TAG, "begin");
        // The track starts playing before the Listener hears onSBSenderStart.
        if (null != mAudioTrack) mAudioTrack.play();
        if (null != mListener) mListener.onSBSenderStart();
    }

    @Override
    public void onEndEncode() {
    }

    @Override
    public void onFinishEncode() {
        SBLogHelper.d(TAG, "finish");
        // Stopping a streaming AudioTrack lets data already written finish playing before it
        // halts; the Listener hears onSBSenderEnd afterwards.
        if (null != mAudioTrack) mAudioTrack.stop();
        if (null != mListener) mListener.onSBSenderEnd();
    }
}
