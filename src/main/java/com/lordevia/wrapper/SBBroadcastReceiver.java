/*
 * Receives SDK broadcast intents and turns each recognized action into a call on one shared
 * listener. The listener is kept in a static field, so an instance created with the no-argument
 * constructor still reaches whatever listener was last passed to the other constructor. Text,
 * image and push actions read bundle extras and replace missing ones with empty strings. Takeover
 * is forwarded only from another package, activity results are only logged, and a
 * foreground-notification click stops the service instead of calling the listener.
 */
package com.lordevia.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.api.receiver.SBAPIReceiverService;

public class SBBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance; each one-argument constructor call
     * replaces it, and the no-argument constructor leaves it unchanged.
     */
    private static IBroadcastReceiver iBroadcastReceiver;

    public SBBroadcastReceiver(IBroadcastReceiver iBroadcastReceiver) {
        SBBroadcastReceiver.iBroadcastReceiver = iBroadcastReceiver;
    }

    public SBBroadcastReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Built before any action is examined; the created object is not kept.
        new SBConfig(context);
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals(SBConstants.ACTION_TEXT_MESSAGE)) {
            Log.i("YAY!", "onReceive: " + bundle.get(SBConstants.EXTRA_FLAG_MSG));
            Log.i("YAY!", "onReceive: " + bundle.get(SBConstants.EXTRA_RCV_MSG));
            Log.i("YAY!", "onReceive: " + bundle.get(SBConstants.EXTRA_SHORT_MSG));
            Log.i("YAY!", "onReceive: " + bundle.get(SBConstants.EXTRA_LONG_MSG));
            Log.i("YAY!", "onReceive: " + bundle.get(SBConstants.EXTRA_IMG_URL));
            // Each extra is looked up and null becomes "", so the listener never gets null for
            // these three strings.
            String shortMessage = bundle.get(SBConstants.EXTRA_SHORT_MSG) == null ? "" : bundle.get(SBConstants.EXTRA_SHORT_MSG).toString();
            String longMessage = bundle.get(SBConstants.EXTRA_LONG_MSG) == null ? "" : bundle.get(SBConstants.EXTRA_LONG_MSG).toString();
            String imageURL = bundle.get(SBConstants.EXTRA_IMG_URL) == null ? "" : bundle.get(SBConstants.EXTRA_IMG_URL).toString();
            if(iBroadcastReceiver != null){
                iBroadcastReceiver.onTextMessageRecieved(shortMessage, longMessage, imageURL);
            }
        } else if (intent.getAction().equals(SBConstants.ACTION_IMAGE_MESSAGE)) {
            Log.i("YAY!", "onReceive: GOT IMEEEEEEEEEEG");

            String shortMessage = bundle.get(SBConstants.EXTRA_SHORT_MSG) == null ? "" : bundle.get(SBConstants.EXTRA_SHORT_MSG).toString();
            String longMessage = bundle.get(SBConstants.EXTRA_LONG_MSG) == null ? "" : bundle.get(SBConstants.EXTRA_LONG_MSG).toString();
            // The image arrives as a string extra that SBUtils.base64ToBitmap converts; when the
            // extra is missing, an empty string is passed to it.
            String image = bundle.get(SBConstants.EXTRA_IMG_PARCEL) == null ? "" : bundle.get(SBConstants.EXTRA_IMG_PARCEL).toString();
            Bitmap bitmap = SBUtils.base64ToBitmap(image);
            String actionURL = bundle.get(SBConstants.EXTRA_ACTION_URL) == null ? "" : bundle.get(SBConstants.EXTRA_ACTION_URL).toString();
            if(iBroadcastReceiver != null){
                iBroadcastReceiver.onImageMessageReceived(shortMessage, longMessage, bitmap, actionURL);
            }

        } else if (intent.getAction().equals(SBConstants.ACTION_FIREBASE_PUSH_MESSAGE)){
            Log.i("YAY!", "onReceive: GOT FIREBASEEEEE");
            //pushmessages
            if(iBroadcastReceiver != null){
                // Unlike the other branches, this one also handles a null bundle, passing an empty
                // message.
                iBroadcastReceiver.onPushMessageReceived(bundle == null || bundle.get(SBConstants.EXTRA_MESSAGE_BODY) == null ? "" : bundle.get(SBConstants.EXTRA_MESSAGE_BODY).toString());
            }
        }else if(intent.getAction().equals(SBConstants.ACTION_ACTIVITY_RECOGNISED)){
            // -1 is used when either extra is absent; both values are only logged and no listener
            // method receives them.
            int activity = intent.getIntExtra(SBConstants.EXTRA_ACYIVITY,-1);
            int confidence = intent.getIntExtra(SBConstants.EXTRA_CONFIDENCE,-1);
            Log.i("YAY!", "onReceive: GOT ACTIVITEEEE : " + activity + ";"+ confidence);
            //activityrecognition
        }else if(intent.getAction().equals(SBConstants.ACTION_TAKEOVER)){
            String packageName = intent.getStringExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN);
            String packageNamePresent = context.getPackageName();
            // Skips broadcasts whose origin is this app's own package; a null origin never equals
            // the package name, so it is treated as another app.
            if(!packageNamePresent.equals(packageName) && iBroadcastReceiver != null){
                iBroadcastReceiver.onTakeover(context);
            }
        }else if(intent.getAction().equals(SBConstants.ACTION_FOREGROUND_CLICKED)){
            Log.i("YAY!", "Notification Clicked, Stopping Service");


            // Goes through the service's static instance, so nothing happens when no instance is
            // set.
            if (SBAPIReceiverService.instance != null)
                SBAPIReceiverService.instance.stopSBService(context);
        }
    }

    /**
     * Methods are called from onReceive, one per matching action; activity and foreground-click
     * broadcasts have no method here.
     */
    public interface IBroadcastReceiver {
        void onTextMessageRecieved(String shortMessage, String longMessage, String imageURL);

        void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image, String actionURL);

        void onPushMessageReceived(String message);
        void onTakeover(Context context);
    }

}
