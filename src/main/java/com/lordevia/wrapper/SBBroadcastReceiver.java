package com.lordevia.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.lordevia.api.SBUtils;
import com.lordevia.api.receiver.SBAPIReceiverService;

public class SBBroadcastReceiver extends BroadcastReceiver {
    private static IBroadcastReceiver iBroadcastReceiver;

    public SBBroadcastReceiver(IBroadcastReceiver iBroadcastReceiver) {
        SBBroadcastReceiver.iBroadcastReceiver = iBroadcastReceiver;
    }

    public SBBroadcastReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        new SBConfig(context);
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals("com.lordevia.textmessage")) {
            Log.i("YAY!", "onReceive: " + bundle.get("flagmessage"));
            Log.i("YAY!", "onReceive: " + bundle.get("rcvmessage"));
            Log.i("YAY!", "onReceive: " + bundle.get("shortmessage"));
            Log.i("YAY!", "onReceive: " + bundle.get("longmessage"));
            Log.i("YAY!", "onReceive: " + bundle.get("imageurl"));
            String shortMessage = bundle.get("shortmessage") == null ? "" : bundle.get("shortmessage").toString();
            String longMessage = bundle.get("longmessage") == null ? "" : bundle.get("longmessage").toString();
            String imageURL = bundle.get("imageurl") == null ? "" : bundle.get("imageurl").toString();
            if(iBroadcastReceiver != null){
                iBroadcastReceiver.onTextMessageRecieved(shortMessage, longMessage, imageURL);
            }
        } else if (intent.getAction().equals("com.lordevia.imagemessage")) {
            Log.i("YAY!", "onReceive: GOT IMEEEEEEEEEEG");

            String shortMessage = bundle.get("shortmessage") == null ? "" : bundle.get("shortmessage").toString();
            String longMessage = bundle.get("longmessage") == null ? "" : bundle.get("longmessage").toString();
            String image = bundle.get("image") == null ? "" : bundle.get("image").toString();
            Bitmap bitmap = SBUtils.base64ToBitmap(image);
            String actionURL = bundle.get("actionurl") == null ? "" : bundle.get("actionurl").toString();
            if(iBroadcastReceiver != null){
                iBroadcastReceiver.onImageMessageReceived(shortMessage, longMessage, bitmap, actionURL);
            }

        } else if (intent.getAction().equals("com.lordevia.firebasemessage")){
            Log.i("YAY!", "onReceive: GOT FIREBASEEEEE");
            //pushmessages
            if(iBroadcastReceiver != null){
                iBroadcastReceiver.onPushMessageReceived(bundle == null || bundle.get("messagebody") == null ? "" : bundle.get("messagebody").toString());
            }
        }else if(intent.getAction().equals("com.lordevia.activityrecognition")){
            int activity = intent.getIntExtra("activity",-1);
            int confidence = intent.getIntExtra("confidence",-1);
            Log.i("YAY!", "onReceive: GOT ACTIVITEEEE : " + activity + ";"+ confidence);
            //activityrecognition
        }else if(intent.getAction().equals("com.lordevia.takeover")){
            String packageName = intent.getStringExtra("origin");
            String packageNamePresent = context.getPackageName();
            if(!packageNamePresent.equals(packageName) && iBroadcastReceiver != null){
                iBroadcastReceiver.onTakeover(context);
            }
        }else if(intent.getAction().equals("com.lordevia.ACTION_FOREGROUND_CLICKED")){
            Log.i("YAY!", "Notification Clicked, Stopping Service");


            if (SBAPIReceiverService.instance != null)
                SBAPIReceiverService.instance.stopSBService(context);
        }
    }

    public interface IBroadcastReceiver {
        void onTextMessageRecieved(String shortMessage, String longMessage, String imageURL);

        void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image, String actionURL);

        void onPushMessageReceived(String message);
        void onTakeover(Context context);
    }

}
