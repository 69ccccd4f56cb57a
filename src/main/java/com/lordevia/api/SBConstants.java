/*
 * Shared constants for the SDK: Intent action names and extra keys for the broadcasts it sends,
 * integer codes for message types, plan levels, roles and sound bands, a refresh delay, and the
 * action strings and notification id of a foreground service. Every member is a static final
 * primitive or String set to a constant, so Java copies its value into the code that reads it, and
 * a changed value reaches that code only after it is rebuilt.
 */
package com.lordevia.api;

public class SBConstants {
    //BROADCAST
    public static final String ACTION_TEXT_MESSAGE = "com.lordevia.textmessage";
    public static final String ACTION_IMAGE_MESSAGE = "com.lordevia.imagemessage";
    public static final String ACTION_FIREBASE_PUSH_MESSAGE = "com.lordevia.firebasemessage";
    public static final String ACTION_ACTIVITY_RECOGNISED = "com.lordevia.activityrecognition";
    public static final String ACTION_GEOFENCE ="com.lordevia.ACTION_RECEIVE_GEOFENCE";
    public static final String ACTION_FOREGROUND_CLICKED = "com.lordevia.ACTION_FOREGROUND_CLICKED";
    public static final String ACTION_TAKEOVER = "com.lordevia.takeover";

    //EXTRAS
    public static final String EXTRA_MESSAGE_BODY = "messagebody";
    public static final String EXTRA_FLAG_MSG = "flagmessage";
    public static final String EXTRA_RCV_MSG = "rcvmessage";
    public static final String EXTRA_SHORT_MSG = "shortmessage";
    public static final String EXTRA_LONG_MSG = "longmessage";
    public static final String EXTRA_IMG_URL = "imageurl";
    public static final String EXTRA_ACTION_URL = "actionurl";
    public static final String EXTRA_IMG_PARCEL = "image";
    public static final String EXTRA_ACYIVITY = "activity";
    public static final String EXTRA_CONFIDENCE = "confidence";
    public static final String EXTRA_TAKEOVER_ORIGIN = "origin";


    //TARGET CONSTANTS
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";

    //MESSAGE TYPE CONSTANTS
    public static final int SB_MT_DIRECT_MESSAGE = 0;
    public static final int SB_MT_VERIFICATION = 1;
    public static final int SB_MT_RADIO_AND_TV	= 2;
    public static final int SB_MT_ONLINE_PROMOTION = 3;
    public static final int SB_MT_VOUCHER = 4;
    public static final int SB_MT_EVENT_TICKET = 5;
    public static final int SB_MT_ONLINE_MIX_MESSAGE_1 = 6;
    public static final int SB_MT_ONLINE_MIX_MESSAGE_2 = 7;
    public static final int SB_MT_ONLINE_MIX_MESSAGE_3 = 8;
    public static final int SB_MT_OFFLINE_MIX_MESSAGE_1 = 9;
    public static final int SB_MT_OFFLINE_MIX_MESSAGE_2 = 10;
    public static final int SB_MT_OFFLINE_MIX_MESSAGE_3 = 11;
    public static final int SB_MT_MULTI_LAYER_NUM_MESSAGE_1 = 12;
    public static final int SB_MT_MULTI_LAYER_NUM_MESSAGE_2 = 13;
    public static final int SB_MT_MULTI_LAYER_NUM_MESSAGE_3 = 14;
    public static final int SB_MT_MULTI_LAYER_TEXT_MESSAGE_1 = 15;
    public static final int SB_MT_MULTI_LAYER_TEXT_MESSAGE_2 = 16;
    public static final int SB_MT_MULTI_LAYER_TEXT_MESSAGE_3 = 17;
    public static final int SB_MT_ONLINE_MESSAGE_1 = 18;
    public static final int SB_MT_ONLINE_MESSAGE_2 = 19;
    public static final int SB_MT_ONLINE_MESSAGE_WITH_EXPIRATION_DATE_1 = 20;
    public static final int SB_MT_ONLINE_MESSAGE_WITH_EXPIRATION_DATE_2 = 21;
    public static final int SB_MT_OFFLINE_MESSAGE_1 = 22;
    public static final int SB_MT_OFFLINE_MESSAGE_2 = 23;
    public static final int SB_MT_OFFLINE_MESSAGE_WITH_EXPIRATION_DATE_1 = 24;
    public static final int SB_MT_OFFLINE_MESSAGE_WITH_EXPIRATION_DATE_2 = 25;
    public static final int SB_MT_RESERVED_1 = 26;
    public static final int SB_MT_RESERVED_2 = 27;
    public static final int SB_MT_RESERVED_3 = 28;


    public static final long CONFIG_REFRESH_DELAY = 60000;//60 sec


    /**
     * Plan codes span -5 to 5: the negative values and 0 name states such as offline or missing
     * permissions, the positive ones name plan levels.
     */
    public static final int PV_NO_MIC_ACCESS = -5;
    public static final int PV_NO_PERMISSIONS = -4;
    public static final int PV_WRONG_VERSION_SDK = -3;
    public static final int PV_UPGRADE_SDK = -2;
    public static final int PV_OFFLINE = -1;
    public static final int PV_INVALID = 0;
    public static final int PV_FREE = 1;
    public static final int PV_TIER_1 = 2;
    public static final int PV_TIER_2 = 3;
    public static final int PV_TIER_3 = 4;
    public static final int PV_ENTERPRISE = 5;

    //ERROR FOR SMARTREACH SDK
    public static final int MRT_FAILED_INIT = -3;
    public static final int MRT_INVALID_KEY = -2;
    public static final int MRT_INACTIVE = -1;
    public static final int MRT_LIMIT_EXCEEDED = 0;
    public static final int MRT_SENDER = 1;
    public static final int MRT_RECEIVER = 2;
    public static final int MRT_SENDER_AND_RECEIVER = 3;

    //BAND
    public static final int BAND_ULTRASONIC = 1;
    public static final int BAND_SEMISONIC = 2;
    public static final int BAND_SEMISONIC_AND_ULTRASONIC = 3;
    public static final int BAND_YOUTUBE = 4;
    public static final int BAND_ULTRASONIC_AND_YOUTUBE = 5;
    public static final int BAND_SEMISONIC_AND_YOUTUBE = 6;
    public static final int BAND_ALL = 7;


    /**
     * Action strings for Intents aimed at a service, asking it to play or to start or stop running
     * in the foreground.
     */
    public interface ACTION {

        public static final String PLAY_ACTION = "com.lordevia.sinservice.action.play";

        public static final String STARTFOREGROUND_ACTION = "com.lordevia.sinservice.action.startforeground";

        public static final String STOPFOREGROUND_ACTION = "com.lordevia.sinservice.action.stopforeground";
    }

    public interface NOTIFICATION_ID {

        /**
         * Id of the foreground service notification; Android requires a nonzero id for a
         * foreground notification, and posting again with the same id replaces the one shown.
         */
        public static final int FOREGROUND_SERVICE = 101;
    }
}
