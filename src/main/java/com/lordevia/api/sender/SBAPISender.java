package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays numeric, text, mixed and promo payloads as audio using values from the remote config.
 * Every send requires onConfigLoaded to have succeeded first.
 */
public class SBAPISender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {

    public static SBAPISender instance;
    SenderCallback senderCallback;
    MessageListCallback messageListCallback;
    Context context;
    SBSenderHelper sbSenderHelper;
    SBRemoteConfig sbRemoteConfig;

    /**
     * Band id appended to every play call. It defaults to 1, and a change affects only sends made
     * after setBandId.
     */
    private int band = SBConstants.BAND_ULTRASONIC;

    public void setBandId(int bandid){
        band = bandid;
    }

    /**
     * This constructor does not set the static instance; only the three-argument constructor does.
     */
    public SBAPISender(Context context, SenderCallback senderCallback) {
        this.senderCallback = senderCallback;
        this.context = context;
    }
    
    public SBAPISender(Context context, SenderCallback senderCallback, MessageListCallback messageListCallback) {
        this.senderCallback = senderCallback;
        this.messageListCallback = messageListCallback;
        this.context = context;
        instance = this;
    }

    public void initSender(Context context) {
        sbRemoteConfig = new SBRemoteConfig(this);
        sbRemoteConfig.init(context);
    }


    /**
     * Method called to play a numeric transmission.
     *
     * @param message play this message
     */
    public void sendNumericMessage(int message) {
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                sbRemoteConfig.getSendType(),
                sbRemoteConfig.getPartnerId(),
                0,
                message,
                1,
                1,band);
    }

    /**
     * Method called to play a numeric transmission, split into message and multiplier.
     *
     * @param longmessage play this message
     */
    public void sendNumericMessage(long longmessage) {
        // multiplexMessage is called twice on the same value. Index 0 is sent as the message and
        // index 1 as the multiplier.
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];

        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                sbRemoteConfig.getSendType(),
                sbRemoteConfig.getPartnerId(),
                multiplier,
                message,
                1,
                1,band);
    }

    /**
     * Method called to play promotional transmission.
     *
     * @param message play this message
     */
    private void sendPromoMessage(int message) {
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_ONLINE_PROMOTION,
                1,
                0,
                message,
                1,
                1,band);
    }

    /**
     * Method called to play promotional transmission, split into message and multiplier.
     *
     * @param longmessage play this message
     */
    private void sendPromoMessage(long longmessage) {
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];

        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_ONLINE_PROMOTION,
                1,
                multiplier,
                message,
                1,
                1,band);
    }

    /**
     * Method called to play alphabetical and numerical combination, limit only to 10 characters only.
     *
     * @param message play this message, maximum length only 10
     */
    public void sendTextMessage(String message) {
        // Invalid text is logged and dropped; nothing is played and no callback fires.
        if (!validateText(message)) {
            Log.e("sendTextMessage", "Invalid string, only can send A-Ta-t0-9");
            return;
        }

        // The length passed is that of the original string. Lowercasing does not change it for the
        // allowed characters A-T, a-t and 0-9.
        sbSenderHelper.instance.playText(sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_MULTI_LAYER_TEXT_MESSAGE_1,
                sbRemoteConfig.getPartnerId(),
                stringToInts(message.toLowerCase()),
                message.length(),
                1,
                1,band);
    }

    /**
     * Method called to play mixed text and number char, limit only to 10 char only.
     *
     * @param text         play this text, maximum length only to 10
     * @param messageNumber play this number
     */
    public void sendMixedMessage(String text, int messageNumber) {
        // Unlike sendTextMessage, rejected text is dropped here without a log entry.
        if (!validateText(text)) {
            return;
        }

        sbSenderHelper.instance.playMixed(
                sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_OFFLINE_MIX_MESSAGE_1,
                sbRemoteConfig.getPartnerId(),
                stringToInts(text.toLowerCase()),
                text.length(),
                messageNumber,band);
    }

    /**
     * This method called to play promo with expired date.
     *
     * @param message play this message
     * @param date    until expired is this date
     * @param month   until expired is this month
     * @param year    until expired is this year
     */
    private void sendPromoWithExpiration(int message, int date, int month, int year) {
        sbSenderHelper.instance.playWithExpiration(
                sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_ONLINE_MESSAGE_WITH_EXPIRATION_DATE_1,
                1,
                0,
                message,
                date,
                month,
                year,band);
    }

    /**
     * This method called to play promo with expired date, split into message and multiplier.
     *
     * @param longmessage play this message
     * @param date        until expired is this date
     * @param month       until expired is this month
     * @param year        until expired is this year
     */
    private void sendPromoWithExpiration(long longmessage, int date, int month, int year) {
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];

        sbSenderHelper.instance.playWithExpiration(
                sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_ONLINE_MESSAGE_WITH_EXPIRATION_DATE_1,
                1,
                multiplier,
                message,
                date,
                month,
                year,band);
    }


    /**
     * Converts the string into an array of its character codes.
     */
    public static int[] stringToInts(String inputStr) {
        // Each element is the UTF-16 char value, for example "ab1" gives [97, 98, 49]. A null
        // input throws.
        int[] resultArr = new int[inputStr.length()];
        for (int i = 0; i < inputStr.length(); i++) {
            resultArr[i] = inputStr.charAt(i);
        }
        return resultArr;
    }

    /**
     * This method to validate string before sent to sender module
     * length of char only 10 or less. And contains only A-Ta-t0-9
     *
     * @return true or false
     */
    public static boolean validateText(String text) {

        // Rules: null fails, more than 10 characters fails, and any character outside A-T, a-t or
        // 0-9 fails. An empty string passes.
        if (text == null) {
            return false;
        }

        if (text.length() > 10) {
            return false;
        }

        // The negated class matches any disallowed character, so a single find() is enough to
        // reject the string.
        Pattern pattern = Pattern.compile("[^A-Ta-t0-9]");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return false;
        }

        return true;
    }

    @Override
    public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {
        // A null config means loading failed. The helper is never created, so every later send
        // call would hit a null sbSenderHelper.
        if (sbRemoteConfig == null) {  //initialise error
            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. " +
                    "Make sure a valid Api Key is provided in the <application> tag. " +
                    "Sample : <application > " +
                    "<meta-data android:name=\"" + "SonicboomApiKey" + "\" " +
                    "android:value=\"ValidAPIKeyHere\" />" +
                    " </application>");
            return;
        }
        this.sbRemoteConfig = sbRemoteConfig;
        sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
        sbSenderHelper.Init();
         // Readiness is reported as soon as Init() is called, without waiting for onInitSuccess.
         senderCallback.onSendReady(true);
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {

    }

    @Override
    public void onStartPlay() {
        senderCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {
        senderCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean isAuthorised, String messages, String otp) {

    }

    @Override
    public void getDataSender(List<SenderItem> listMessage) {
        // The list callback is optional and is set only by the three-argument constructor.
        if(messageListCallback!=null) {
            messageListCallback.onListDownloaded(listMessage);
        }
    }

    /**
     * onSendReady(true) fires only when both values are at least 1. Otherwise nothing is reported.
     */
    public void onInitSuccess(int packagesId, int typePlayOn) {
        boolean isValid = true;
        if(packagesId<1){
            isValid = false;
        }

        if(typePlayOn < 1){
            isValid = false;
        }

        if(isValid){
            senderCallback.onSendReady(isValid);
        }
    }

    public interface SenderCallback {
        /**
         * Callback called when audio transmission started.
         */
        void onSendStart();

        /**
         * Callback called when audio transmission finished
         */
        void onSendFinish();

        /**
         * Callback called when sender is ready to send data
         *
         * @param isReady true when the sender is ready
         */
        void onSendReady(boolean isReady);
    }

    @Deprecated
    public interface MessageListCallback {
        /**
         * Callback called to get list of sender from the current application
         *
         * @param listMessage list of message downloaded
         */
        void onListDownloaded(List<SenderItem> listMessage);
    }
}
