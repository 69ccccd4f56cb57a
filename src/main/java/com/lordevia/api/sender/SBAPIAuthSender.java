/*
 * Generates a one-time code from a token and transmits it through the sender helper, reporting
 * progress to a caller-supplied AuthCallback. Setup runs in order: the constructor stores the
 * callback, initAuthSender starts remote config loading, and onConfigLoaded builds and initialises
 * the helper before signalling readiness. sendAuthKey should be called only after
 * onSendReady(true), because it reads the loaded config and helper. Playback start and stop events
 * from the helper are passed on as onSendStart and onSendFinish.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBConstants;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SBAPIAuthSender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {

    /**
     * Each construction overwrites this, so it refers to the most recently created sender.
     */
    public static SBAPIAuthSender instance;
    AuthCallback authCallback;
    Context context;
    SBSenderHelper sbSenderHelper;
    SBRemoteConfig sbRemoteConfig;

    public SBAPIAuthSender(Context context, AuthCallback authCallback) {
        this.authCallback = authCallback;
        this.context = context;
        instance = this;
    }

    public void initAuthSender(Context context) {
        sbRemoteConfig = new SBRemoteConfig(this);
        sbRemoteConfig.init(context);
    }

    /**
     * The caller gets the padded text through onAuthKeyGenerated before playback starts, but the
     * value played is the parsed integer. For example, "4821" is reported as "004821" and played
     * as 4821.
     */
    public void sendAuthKey(String token) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        String totp = OtpHelper.generateOtpOffline(token); //generate otp offline
        // pad the otp to 6 digits
        while (totp.length() < 6) {
            totp = "0" + totp;
        }
        authCallback.onAuthKeyGenerated(totp);
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context),
                sbRemoteConfig.getAppId(),
                SBConstants.SB_MT_ONLINE_MESSAGE_1,
                1,
                0,
                Integer.parseInt(totp),
                1,
                1,1);
    }


    @Override
    public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {
        // A null config means loading failed. This logs and returns without calling onSendReady,
        // so the caller gets no readiness signal at all.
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
        // The helper needs the loaded config, so it is created here rather than in the
        // constructor.
        sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
        sbSenderHelper.Init();
        authCallback.onSendReady(true);
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {

    }

    @Override
    public void onStartPlay() {
        authCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {
        authCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean isAuthorised, String messages, String otp) {

    }

    @Override
    public void getDataSender(List<SenderItem> listMessage) {
    }

    /**
     * Readiness is reported only when both values are at least 1. Otherwise nothing is called,
     * rather than onSendReady(false); for example, packagesId 0 with typePlayOn 2 produces no
     * callback.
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
            authCallback.onSendReady(isValid);
        }
    }

    public interface AuthCallback {
        /**
         * Callback called when otp is generated. Use this method to return the otp generated to backend server
         *
         * @param otp the otp generated from authkey
         */
        void onAuthKeyGenerated(String otp);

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

}
