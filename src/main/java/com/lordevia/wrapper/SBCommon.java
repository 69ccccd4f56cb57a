/*
 * Holds shared audio settings as statics: a 44100 Hz default sample rate, start and stop state
 * codes, a buffer count, and mono input and output channel masks.
 */
package com.lordevia.wrapper;

import android.media.AudioFormat;

@SuppressWarnings("WeakerAccess")
public class SBCommon {

    public static final int DEFAULT_SAMPLE_RATE = 44100;
    public static final int DEFAULT_STATE_START = 1;
    public static final int DEFAULT_STATE_STOP = 2;
    public static final int DEFAULT_BUFFER_COUNT = 3;
    public static final boolean USE_SWITCH = true;
    public static final int IS_DEV = 0;
    public static boolean WRITE_FILE = false;
    public static int CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;
    public static int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
}
