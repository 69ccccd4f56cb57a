package com.lordevia.api.receiver;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.sb.sonicboomlibrary.BuildConfig;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBBroadcastReceiver;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBForegroundService;
import com.lordevia.wrapper.SBGeofencing;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBMessageRule;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SBSendEvent;
import com.lordevia.wrapper.SBTimeService;
import com.lordevia.wrapper.SBVoucher;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host app's constructors and the Android system's no-argument constructor create separate
 * objects of this class, and they cooperate only through the static fields. The instance field
 * always points at whichever object last ran a constructor or the start branch of onStartCommand.
 */
public class SBAPIReceiverService extends Service
        implements SBReceiver.Listener, SBBroadcastReceiver.IBroadcastReceiver, AudioManager.OnAudioFocusChangeListener, SBRemoteConfig.ConfigListener {

    private SharedPreferences pref;
    private Handler mHandler;
    /**
     * Shared by every instance: startListening creates one for initWithoutRecording, and init
     * replaces it with a fresh receiver that reInit initialises and starts; stop paths call stop
     * on whichever object is current.
     */
    private static SBReceiver mSBReceiver;
    /**
     * Holds the decode state that RegHandler writes (online flag, company id, message number,
     * ready and received flags) and the context and company id that reInit copies in.
     */
    private Decoding mDecoding = new Decoding();

    private static final String TAG = "SBAPIReceiver";
    /**
     * RegHandler message codes: MSG_RECG_START clears the text buffer, MSG_SET_RECG_TEXT appends
     * the character carried in arg1, MSG_RECG_END routes the finished message, and MSG_PLAY_TEXT
     * only logs.
     */
    private static final int MSG_SET_RECG_TEXT = 1;
    private static final int MSG_RECG_START = 2;
    private static final int MSG_RECG_END = 3;
    private static final int MSG_PLAY_TEXT = 4;

    public static boolean servicerunning = false;

    // TOKENS are 6
    private static final int[] TOKENS = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20};
    /**
     * Only the length of TOKENS is used, so the receiver is started with a token length of 6 in
     * Start.
     */
    private static final int TOKEN_LEN = TOKENS.length;

    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Reset to the empty string on MSG_RECG_START and grown one character per MSG_SET_RECG_TEXT,
     * so MSG_RECG_END and downloadContent read the whole text of the latest message.
     */
    private String mMsgReceived;
    public boolean isReceivingMessage = false;
    /**
     * Set by the constructors to the host's context, then replaced by the service itself in
     * onStartCommand; getDataReceiver sends its broadcasts through whichever context is current.
     */
    public static Context mContext;
    private static String mCompanyId, mAppId;
    private static String deviceId;
    public Intent service;
    /**
     * The context the host app passed to a constructor; the stop branch of onStartCommand
     * unregisters sbr from it, and onInitSuccess passes it to stopListening.
     */
    public static Context parentActivity;

    static FirebaseRemoteConfig firebaseRemoteConfig;

    private static SBMessageListener messageListener;
    public static boolean isListening = false;
    private static SBConfig sbConfig;
    public static FirebaseDatabase firebaseDatabase;
    /**
     * Points at the message store under "/sb_message_temp"; getMessage reads one child per decoded
     * message id from it.
     */
    private static DatabaseReference myRef;
    /**
     * Becomes true only at the end of a successful start branch in onStartCommand and false in the
     * stop branch; stopListening and stopSBService do nothing while it is false.
     */
    public static boolean isRunning = false;
    /**
     * First read from the manifest meta-data in initRtdb and then overwritten by onConfigLoaded;
     * validateMessage uses it as the app key in the rules path.
     */
    private static String myAppId="";
    private static SBAPIDebug sbapiDebug;
    private static AuthListener authListener;
    private static SBBroadcastReceiver sbr;
    /**
     * Optional profile from setUserData, merged into the device record that notifyMessageReceived
     * writes once per device.
     */
    private static HashMap<String,String> user;
    private static FirebaseAuth mAuth;
    static FirebaseUser firebaseUser;
    public static SBAPIReceiverService instance;
    /**
     * Minimum gap in milliseconds before an already-received voucher triggers the listener again;
     * the default of 5000 is replaced by the remote config value in onConfigLoaded.
     */
    static int notificationInterval = 5000;
    static boolean useGeofencing = false;
    private static SBImageListener imageListener;
    /**
     * When true, every delivered message also goes through the image path: remote URLs via
     * SBDownloadWorker, anything else via a placeholder bitmap.
     */
    private static Boolean downloadFullResImage = false;
    public static SBRemoteConfig remoteConfig = null;

    private boolean isIndependent = false;

    /**
     * Band passed to the receiver right after it starts, so a change made through setBand applies
     * on the next call to Start.
     */
    private static int bandId = SBConstants.BAND_ULTRASONIC;

    private static ServiceListener serviceListener = null;

    private static NumericMessageListener numericMessageListener = null;
    private static TextMessageListener textMessageListener = null;
    private static MixedMessageListener mixedMessageListener = null;
    /**
     * Set only by onInitSuccess; the start branch of onStartCommand runs the full start-up only
     * while it is true and otherwise stops the service at once.
     */
    public static boolean validKey = false;

   /**
    * Writes the static field through the instance, so the value is shared by all instances and is
    * read by Start through setValidBandId.
    */
   public void setBand(int bandId)
   {
       this.bandId = bandId;
   }


    /**
     * The listener fields are static, so one registration reaches every instance, including the
     * service object that Android creates without any listener arguments.
     */
    public static void setTextMessageListener(TextMessageListener textMessageListener) {
        SBAPIReceiverService.textMessageListener = textMessageListener;
    }

    public static void setMixedMessageListener(MixedMessageListener mixedMessageListener) {
        SBAPIReceiverService.mixedMessageListener = mixedMessageListener;
    }


    public static void setMessageListener(SBMessageListener listener) {
        messageListener = listener;
    }

    public static void setSbapiDebug(SBAPIDebug sbapi) {
        sbapiDebug = sbapi;
    }


    public static void setAuthListener(AuthListener listener) {

        authListener = listener;

    }


    public static void setImageListener(SBImageListener imageListener) {
        SBAPIReceiverService.imageListener = imageListener;
    }

    public static void setNumericMessageListener(NumericMessageListener numericMessageListener) {
        SBAPIReceiverService.numericMessageListener = numericMessageListener;
    }

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * Stores the flag in the private "prefs" file under "autorestart"; commit writes it
     * synchronously, so checkAutoRestart called straight afterwards already sees the new value.
     */
    @Deprecated
    public void setAutoRestart(boolean isAutoRestart, Context context) {

        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("autorestart", isAutoRestart);
        editor.commit();

    }

    /**
     * Schedules SBKeepAliveWorker every 15 minutes, which is the shortest period WorkManager
     * allows for periodic work. The work name is the worker's class name and the policy is KEEP,
     * so repeated calls leave an already scheduled job in place rather than restarting its timer.
     * startListening calls this once the remote config has arrived.
     */
    @Deprecated
    public void checkAutoRestart(Context context) {

        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean autoRestart = settings.getBoolean("autorestart", false);
        Log.i("AutoRestart", "Value is :" + autoRestart);
        if (autoRestart) {
            // The periodic request is built only when the stored flag is true; when it is false,
            // nothing is scheduled or cancelled.
            PeriodicWorkRequest.Builder autoRestartWorker =
                    new PeriodicWorkRequest.Builder(SBKeepAliveWorker.class, 15, TimeUnit.MINUTES);

            PeriodicWorkRequest myWork = autoRestartWorker.build();
            WorkManager.getInstance().enqueueUniquePeriodicWork(SBKeepAliveWorker.class.getName(), ExistingPeriodicWorkPolicy.KEEP, myWork);
        }
    }


    /**
     * Writes the shared static field; a later onConfigLoaded replaces the value with the remote
     * one.
     */
    public void setNotificationInterval(int notificationInterval) {
        this.notificationInterval = notificationInterval;
    }


    public void setGeofencing(boolean activateGeofencing) {
        useGeofencing = activateGeofencing;
    }


    public void setDownloadFullResImage(boolean downloadFullImage) {
        downloadFullResImage = downloadFullImage;
    }


    /**
     * Each call replaces the whole profile map, and null arguments leave their keys out. For
     * example, setUserData(null, 30, null, null, null, "ann") gives {"Age":"30","Username":"ann"},
     * with the age stored as a decimal string.
     */
    public void setUserData(String gender, Integer age, String occupation, String email,String phone, String username) {
        user = new HashMap<String,String>();
        if (gender != null) {
            user.put("Gender",gender);

        }

        if (age != null) {
            user.put("Age",String.valueOf(age));
        }
        if (occupation != null) {
            user.put("Occupation",occupation);
        }
        if (email != null) {
            user.put("Email",email);
        }
        if (phone != null) {
            user.put("Phone",phone);
        }
        if(username != null)
        {
            user.put("Username",username);

        }
    }



    /**
     * Only logs the focus change; a code outside the listed cases is logged as an empty string.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        String msg = "";

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                msg = "gain";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                msg = "gain trans";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                msg = "gain trans exc";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                msg = "gain trans may duck";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                msg = "loss";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                msg = "loss trans";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                msg = "loss trans can duck";
                break;
        }

        Log.i(TAG, msg);
    }


    /**
     * SBRemoteConfig calls this once loading finishes. A null argument means initialisation
     * failed, and only the API-key error is logged. Otherwise the config is published in
     * remoteConfig, where the polling timer in startListening detects it, and the interval, app id
     * and company id are copied from it.
     */
    @Override
    public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {

        if (sbRemoteConfig == null) {

            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag. Sample : <application " + "> " +
                    "<meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");

        } else {
            remoteConfig = sbRemoteConfig;
            notificationInterval = sbRemoteConfig.getNotificationInterval();
            myAppId = sbRemoteConfig.getAppId();
            mAppId = sbRemoteConfig.getAppId();
            mCompanyId = sbRemoteConfig.getCompanyId();
        }
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {

    }

    /**
     * Requests lasting focus on the music stream with this service as the listener; the stop
     * branch of onStartCommand abandons it again.
     */
    private void initAudioListener(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Turning developer mode off means fetchRemoteConfig keeps the 3600-second cache, and the
     * defaults from the XML resource apply until a fetched config is activated.
     */
    private void initRemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remoteconfigdefaults);
    }

    /**
     * Builds a secondary FirebaseApp from string resources under a fixed name and signs it in. All
     * later database paths use this app, not the default one.
     */
    public static void initRtdb(final Context context) {


        FirebaseApp secondApp;
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.b))
                .setApiKey(context.getString(R.string.c))
                .setDatabaseUrl(context.getString(R.string.d))
                .build();
        try {

            // initializeApp throws IllegalStateException when an app with that name already
            // exists, which happens on the second call from startListening or onStartCommand, so
            // the catch reuses the existing app.
            secondApp = FirebaseApp.initializeApp(context, options, context.getString(R.string.e));
            mAuth = FirebaseAuth.getInstance(secondApp);
        } catch (IllegalStateException e) {
            // The secondary app already exists, reuse it
            secondApp = FirebaseApp.getInstance(context.getString(R.string.e));
            mAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance(context.getString(R.string.e)));
        }

        // Sign-in runs asynchronously and does not hold up the rest of this method. If it fails,
        // an account is created with the same credentials. firebaseUser stays null until one of
        // the two callbacks succeeds.
        mAuth.signInWithEmailAndPassword(context.getString(R.string.f), context.getString(R.string.g))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithEmail:success");
                            firebaseUser = mAuth.getCurrentUser();
                        } else {
                            // Sign in failed, try to create the account instead
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                            mAuth.createUserWithEmailAndPassword(context.getString(R.string.f), context.getString(R.string.g))
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                Log.d(TAG, "createUserWithEmail:success");
                                                firebaseUser = mAuth.getCurrentUser();
                                            } else {
                                                Log.w(TAG, "createUserWithEmail:failure", task.getException());


                                            }
                                        }
                                    });

                        }
                    }
                });

        // The guard makes the database instance and its persistence setting happen once per
        // process; Firebase allows setPersistenceEnabled only before the instance is first used,
        // so calling it again later would throw.
        if (firebaseDatabase == null) {

            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Reads the app id from the manifest meta-data; onConfigLoaded may later replace
                // it with the remote value.
                myAppId = ai.metaData.getString("SonicboomAppId");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

                firebaseDatabase = FirebaseDatabase.getInstance(secondApp);
                firebaseDatabase.setPersistenceEnabled(true);


            myRef = firebaseDatabase.getReference("/sb_message_temp");

        }
    }

    /**
     * Deletes this device's whole received-voucher list for the current app after the user
     * confirms. The dialog is posted to the main looper because dialogs must be created and shown
     * on the UI thread, so the context passed in has to be able to host a dialog.
     */
    private void resetVouchers(Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("Are you sure?")
                        .setIcon(R.drawable.ic_alert)
                        .setCancelable(false)
                        .setMessage("This will delete all received vouchers.")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The path uses mAppId and deviceId, so it points at the
                                        // right node only after onConfigLoaded and the service
                                        // start have filled them in.
                                        DatabaseReference deleteVouchers = firebaseDatabase.getReference("/sb_user_data/" + mAppId + "/" + deviceId + "/received_vouchers");

                                        deleteVouchers.removeValue(new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                Toast.makeText(context, "Successfully deleted all vouchers", Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }).setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                alertDialog.show();
            }
        });

    }

    /**
     * Instance field that notifyMessageReceived clears and then fills with the newest matching
     * send event; the nested callbacks work from the local copies taken from it.
     */
    SBSendEvent sbSendEvent = null;
    public static final int ALL = 1;
    public static final String[] PERMISSIONS;

    static {
        // Loads the native library when the class is first loaded, before any constructor or
        // static method of this class runs.
        System.loadLibrary("AVsonicboom");
        // The three runtime permissions that getPermission asks for through TedPermission and that
        // getPermissionV2 requests.
        PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Records a received message and tells the listener, in three asynchronous steps. First it
     * finds the newest send event whose sender_code equals otp. Then it looks for this device's
     * voucher with the same messageId. If there is none, or if mayDuplicate is true, it counts the
     * receive, stores the device profile and pushes a new voucher before notifying. If a voucher
     * exists and mayDuplicate is false, it notifies again only when the last receive is older than
     * notificationInterval.
     */
    protected void notifyMessageReceived(String otp,final String messageId, final SBMessageData messageData, final boolean mayDuplicate)
    {
        key  = null;
        sbSendEvent = null;
        // The send-event, voucher and profile paths all include mAppId and deviceId, so this must
        // run after onConfigLoaded and the service start have set both.
        final DatabaseReference sendEvents = firebaseDatabase.getReference("/sb_send_event/Sonicboom");
        final DatabaseReference receivedVoucher = firebaseDatabase.getReference("/sb_user_data/"+mAppId+"/"+deviceId+"/received_vouchers");
        final DatabaseReference userDataRef = firebaseDatabase.getReference("/sb_user_data/"+mAppId+"/"+deviceId+"/user_data");
        sendEvents.orderByChild("sender_code").equalTo(otp).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    // Pick the most recent send event for this sender code
                    long tempCompare = 0;
                    // Keeps the child with the largest timestamp, and the first of any ties. If no
                    // timestamp is above zero, key stays null and the message is dropped without
                    // notifying.
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        SBSendEvent event = ds.getValue(SBSendEvent.class);

                        long timestamp = event.getTimestamp();
                        if (timestamp > tempCompare) {
                            key = ds.getKey();
                            sbSendEvent = event;
                            tempCompare = timestamp;
                        }
                    }
                    // this message's event, kept from the next message's reset
                    final String eventKey = key;
                    final SBSendEvent sendEvent = sbSendEvent;

                    if (key != null)
                    {

                        receivedVoucher.orderByChild("messageId").equalTo(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // A mayDuplicate of true, which validateMessage passes for
                                // max-count rules, skips this branch even when a voucher exists,
                                // so every allowed receive adds a new voucher.
                                if (dataSnapshot.exists() && !mayDuplicate) {
                                    SBVoucher voucher = null;
                                    String key = "";
                                    // Only the first matching voucher is examined; the loop breaks
                                    // after reading it.
                                    for (DataSnapshot ds1 : dataSnapshot.getChildren())
                                    {
                                        voucher = ds1.getValue(SBVoucher.class);
                                        key = ds1.getKey();
                                        break;
                                    }
                                    // Check for last receive date if less then notification interval
                                    if(voucher!= null && System.currentTimeMillis()- notificationInterval > voucher.getReceiveDate()) {
                                        voucher.setReceiveDate(System.currentTimeMillis());
                                        // The new receive date is written back to the same voucher
                                        // child, which restarts the interval for the next repeat.
                                        dataSnapshot.getRef().child(key).setValue(voucher);
                                        if (messageListener != null) {
                                            messageListener.onMessageReceived(messageData.getShort_message(),messageData.getFull_message(),messageData.getImage_url(),messageData.getBitmap(),messageData.getAction_url());

                                        }
                                        if (downloadFullResImage) {
                                            // A URL containing "http" goes through
                                            // SBDownloadWorker; any other value delivers the
                                            // placeholder bitmap from SBUtils straight to
                                            // onImageMessageReceived, which forwards it to
                                            // imageListener.
                                            if (messageData.getImage_url().contains("http")) {
                                                SBDownloadWorker.getImageData(messageData.getShort_message(), messageData.getFull_message(), messageData.getImage_url(), messageData.getAction_url());
                                            } else {
                                                onImageMessageReceived(messageData.getShort_message(), messageData.getFull_message(), SBUtils.getImageNotFound(SBAPIReceiverService.this), messageData.getAction_url());
                                            }


                                        }
                                    }

                                }
                                else {

                                    // The count is raised on the event object read by the first
                                    // query, and the whole event is written back under its key.
                                    sendEvent.addReceiveCount();
                                    sendEvents.child(eventKey).setValue(sendEvent); //Set receive count

                                    // Device fields from android.os.Build plus the optional
                                    // setUserData profile; this map is stored only if the device
                                    // has no profile yet.
                                    HashMap<String,String> userData = new HashMap<>();
                                    userData.put("DeviceId", deviceId);
                                    userData.put("Brand", Build.BRAND);
                                    userData.put("Device", Build.DEVICE);
                                    userData.put("Model", Build.MODEL);
                                    userData.put("User", Build.USER);
                                    userData.put("Display", Build.DISPLAY);
                                    if (user != null) {
                                        userData.putAll(user);
                                    }
                                    // The profile is written only when the node does not exist, so
                                    // the first receive on a device fixes it, and later
                                    // setUserData calls are not uploaded here.
                                    userDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (!dataSnapshot.exists()) {
                                                userDataRef.setValue(userData);


                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });

                                    // The voucher records the receive time, the send-event key and
                                    // the message id; push gives it a new unique child key, and
                                    // later receives find it by messageId.
                                    SBVoucher voucher = new SBVoucher(System.currentTimeMillis(), eventKey,messageId);
                                    receivedVoucher.push().setValue(voucher, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                            // Runs in the write's completion callback, so the
                                            // listener hears about the message only after the
                                            // voucher write has finished.
                                            if (messageListener != null) {
                                                messageListener.onMessageReceived(messageData.getShort_message(),messageData.getFull_message(),messageData.getImage_url(),messageData.getBitmap(),messageData.getAction_url());

                                            }
                                            if (downloadFullResImage) {
                                                if (messageData.getImage_url().contains("http")) {
                                                    SBDownloadWorker.getImageData(messageData.getShort_message(), messageData.getFull_message(), messageData.getImage_url(),messageData.getAction_url());
                                                } else {
                                                    onImageMessageReceived(messageData.getShort_message(), messageData.getFull_message(), SBUtils.getImageNotFound(SBAPIReceiverService.this),messageData.getAction_url());
                                                }


                                            }

                                        }
                                    });

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fetches the message body for a decoded id and chooses how to deliver it. With data and a
     * non-null otp, the remote config decides: validate against rules, record through
     * notifyMessageReceived, or call the listener directly. Without data, only an instance built
     * with the plain Context constructor shows a generic notification. With data but a null otp,
     * nothing happens.
     */
    protected void getMessage(String messageId,final  String otp)
    {
        myRef.child("Sonicboom").child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                SBMessageData messageData = dataSnapshot.getValue(SBMessageData.class);
                if (messageData != null) {
                    if (otp != null) {

                        // remoteConfig must already be loaded here; both flags come from it, and
                        // validation takes precedence over recording.
                        if (remoteConfig.isValidateConstraint())  validateMessage(messageId,otp, messageData);
                        else
                        {
                            if (remoteConfig.isNotifyMessageReceived())   notifyMessageReceived(otp,messageId,messageData,false);
                            else
                            {
                                if (messageListener != null) {
                                    messageListener.onMessageReceived(messageData.getShort_message(),messageData.getFull_message(),messageData.getImage_url(),messageData.getBitmap(),messageData.getAction_url());

                                }


                                // In this direct branch, image delivery also requires an
                                // imageListener, unlike the equivalent paths in
                                // notifyMessageReceived.
                                if (downloadFullResImage) {
                                    if (messageData.getImage_url().contains("http")) {
                                        if (imageListener != null)
                                            SBDownloadWorker.getImageData(messageData.getShort_message(), messageData.getFull_message(), messageData.getImage_url(),messageData.getAction_url());
                                    } else {
                                        if (imageListener != null)
                                            onImageMessageReceived(messageData.getShort_message(), messageData.getFull_message(), SBUtils.getImageNotFound(SBAPIReceiverService.this),messageData.getAction_url());
                                    }

                                }

                            }

                        }

                    }

                } else if (isIndependent) {
                    // isIndependent is true only for objects built with the single-Context
                    // constructor.
                    SBNotification.showNotification("You got a new message", "Click on this to view the contents -" + messageId, "", SBUtils.getImageNotFound(SBAPIReceiverService.this), SBAPIReceiverService.this);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Applies the rule stored under the app id and message id before recording a message. With no
     * rule, the message is recorded. Rule "1" allows as many vouchers as its value on this device.
     * Rule "4" keeps a shared "current,max" counter. Any other type records the message
     * unconditionally.
     */
    private void validateMessage(String messageId,final String otp, final SBMessageData messageData) {
        final DatabaseReference ruleRef = firebaseDatabase.getReference("/sb_message_rules");
        final DatabaseReference vouchersRef = firebaseDatabase.getReference("/sb_user_data/"+mAppId+"/"+deviceId+"/received_vouchers");
        ruleRef.child(myAppId).child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    notifyMessageReceived(otp,messageId,messageData,false);
                } else {
                    final SBMessageRule rules = dataSnapshot.getValue(SBMessageRule.class);
                    // For rule type "1", the value must be a decimal integer string for
                    // Long.parseLong. Example with value "3": existing voucher counts 0, 1 and 2
                    // pass, and mayDuplicate=true adds a voucher each time; at 3 the message is
                    // ignored.
                    if (rules.getRule_type().equals("1")) { //MAX RECEIVE COUNT
                        vouchersRef.orderByChild("messageId").equalTo(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getChildrenCount() < Long.parseLong(rules.getValue()))
                                    notifyMessageReceived(otp,messageId,messageData,true);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    } else  if (rules.getRule_type().equals("4")) {
                        // Rule value is "current,max"; count up until the maximum is reached
                        String[] values = rules.getValue().split(",");
                        if (Integer.parseInt(values[0]) < Integer.parseInt(values[1])) {
                            values[0] = String.valueOf(Integer.parseInt(values[0]) + 1);
                            rules.setValue(values[0]+","+values[1]);

                            ruleRef.child(myAppId).child(messageId).setValue(rules);
                            notifyMessageReceived(otp,messageId,messageData,false);
                        }
                    } else {
                        notifyMessageReceived(otp,messageId,messageData,false);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Returns the version code of the library's own BuildConfig, not of the host app.
     */
    int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * The completion listener is tied to the activity, so the Tasks API drops it if that activity
     * stops before the fetch finishes, and the fetched values then stay unactivated.
     */
    private void fetchRemoteConfig(Activity activity) {
        // cacheExpirationSeconds is set to cacheExpiration here, indicating the next fetch request
        // will use fetch data from the Remote Config service, rather than cached parameter values,
        // if cached parameter values are more than cacheExpiration seconds old.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            firebaseRemoteConfig.activateFetched();
                        }
                    }
                });

    }




    private void crashlyticsTest() {
    }

    /**
     * Nothing is initialised here; the service sets itself up in onStartCommand, because its state
     * depends on the action in the Intent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Builds an object with no listener and marks it independent, so getMessage shows a
     * notification when a message id has no stored data.
     */
    public SBAPIReceiverService(Context context) {

        mContext = context;
        sbConfig = new SBConfig(context);
        parentActivity = context;

        instance = this;

        isIndependent = true;

    }

    /**
     * Newest send-event key found in notifyMessageReceived; reset to null at the start of each
     * call.
     */
    String key;

    /**
     * Each listener constructor stores its listener in the static field, records the context as
     * both mContext and parentActivity, and makes this object the shared instance. It does not
     * start anything.
     */
    public SBAPIReceiverService(SBMessageListener messageListener, Activity context) {

        this.messageListener = messageListener;
        mContext = context;

        sbConfig = new SBConfig(context);

        parentActivity = context;

        instance = this;

    }

    public SBAPIReceiverService(NumericMessageListener messageListener, Activity context) {

        this.numericMessageListener = messageListener;
        mContext = context;

        sbConfig = new SBConfig(context);

        parentActivity = context;

        instance = this;

    }

    /**
     * Unlike the other constructors, this one calls initRtdb at once, so the Firebase sign-in and
     * database set-up begin at construction time.
     */
    public SBAPIReceiverService(AuthListener authListener, Activity context) {

        this.authListener = authListener;
        initRtdb(context);

        mContext = context;

        sbConfig = new SBConfig(context);

        parentActivity = context;

        instance = this;

    }


    public SBAPIReceiverService(SBMessageListener messageListener, SBImageListener imageListener, Activity context) {

        this.messageListener = messageListener;
        this.imageListener = imageListener;
        mContext = context;

        sbConfig = new SBConfig(context);

        parentActivity = context;

        instance = this;
    }

    public SBAPIReceiverService(SBAPIDebug sbapiDebug, SBMessageListener messageListener, Activity context) {

        this.messageListener = messageListener;
        this.sbapiDebug = sbapiDebug;
        mContext = context;

        sbConfig = new SBConfig(context);

        parentActivity = context;

        instance = this;

    }

    public SBAPIReceiverService(SBAPIDebug sbapiDebug, SBMessageListener messageListener, SBImageListener imageListener, Activity context) {

        this.messageListener = messageListener;
        this.sbapiDebug = sbapiDebug;
        this.imageListener = imageListener;
        mContext = context;

        sbConfig = new SBConfig(context);

        parentActivity = context;

        instance = this;
    }

    // Tries to start a short recording to find out whether the microphone is free
    public static boolean isMicrophoneAvailable(Context context) {
        boolean available = true;
        MediaRecorder recorder = new MediaRecorder();

        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(new File(context.getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception exception) {
            available = false;
        }

        // Released on both outcomes, so the probe never keeps the microphone held.
        recorder.release();
        return available;
    }

    /**
     * Used by Android when an Intent starts the service; everything it needs comes from the static
     * fields set by the host-built instance.
     */
    public SBAPIReceiverService() {
    }

    /**
     * Starts the default and secondary Firebase apps and then starts the service. When the config
     * is already loaded, it initialises the receiver without recording and starts either
     * geofencing or the foreground service. Otherwise it creates an SBRemoteConfig that reports
     * back through onConfigLoaded and polls for the result on the main looper.
     */
    public void startListening(Context context) {

        FirebaseApp.initializeApp(context);
        initRtdb(context);
        if(remoteConfig != null) {

            mSBReceiver = new SBReceiver();

            mSBReceiver.initWithoutRecording(context,remoteConfig.getInitCode(context),remoteConfig.getAppId());

            if(remoteConfig.isGeofencing())
                SBGeofencing.startGeofencing(context);
            else
                startSBService(context);
        }
        else
        {
            SBRemoteConfig config =  new SBRemoteConfig(this);
            // If init reports failure, nothing is scheduled and there is no retry.
            boolean success =  config.init(context);

            if(success) {

                // Poll for the remote config and retry later if it does not arrive in time
                Runnable task = new Runnable() {

                    @Override
                    public void run() {

                                // A CountDownTimer calls onTick straight away and then about once
                                // a second for 120 s. For example, a config that arrives after 7 s
                                // is picked up at the next tick, which cancels the timer and
                                // continues the start-up.
                                new CountDownTimer(120000, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        if(remoteConfig!= null) {
                                            cancel();

                                            mSBReceiver = new SBReceiver();

                                            mSBReceiver.initWithoutRecording(context, remoteConfig.getInitCode(context), remoteConfig.getAppId());

                                            if (remoteConfig.isGeofencing())
                                                SBGeofencing.startGeofencing(context);
                                            else
                                                startSBService(context);


                                            // Auto-restart scheduling happens only on this delayed
                                            // path, not when the config was already loaded on
                                            // entry.
                                            checkAutoRestart(context);
                                        }
                                    }

                                    // If no config arrives within 120 s, startListening runs again
                                    // after CONFIG_REFRESH_DELAY, which builds a new
                                    // SBRemoteConfig and starts a new polling cycle.
                                    public void onFinish() {
                                        Log.e(TAG,"Failed to fetch remote config, retrying in 60 seconds");
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startListening(context);
                                            }
                                        }, SBConstants.CONFIG_REFRESH_DELAY);
                                    }

                                }.start();


                            }


                };


                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(task);


            }

        }
    }

    /**
     * Acts only while isRunning is true. It stops geofencing if the config uses it, stops the
     * receiver, asks the system to stop the service and unregisters the broadcast receiver from
     * the given context.
     */
    public void stopListening(Context context) {

        if (isRunning) {
            if(remoteConfig.isGeofencing())
                SBGeofencing.stopGeofencing(context);
            mSBReceiver.stop();
            Intent stopIntent = new Intent(context, SBAPIReceiverService.class);
            stopIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
            context.stopService(stopIntent);

            unregisterReceiver(context);
        }
    }


    /**
     * Starts the service with the start action, using startForegroundService on Android O and
     * newer, and then registers the broadcast receiver on the caller's context.
     */
    @Deprecated
    public void startSBService(Context context) {
        Intent startIntent = new Intent(context, SBAPIReceiverService.class);
        startIntent.setAction(ACTION_START_FOREGROUND_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
        registerReceiver(context);

    }

    @Deprecated
    public void stopSBService(Context context) {

        if (isRunning) {
            mSBReceiver.stop();
            Intent stopIntent = new Intent(context, SBAPIReceiverService.class);
            stopIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
            context.stopService(stopIntent);
            unregisterReceiver(context);
        }
    }



    /**
     * Creates a new broadcast receiver that reports to this object and listens for the seven
     * library actions; a registration failure is only logged.
     */
    private void registerReceiver(Context activity) {
        try {

            sbr = new SBBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(SBConstants.ACTION_TEXT_MESSAGE);
            filter.addAction(SBConstants.ACTION_IMAGE_MESSAGE);
            filter.addAction(SBConstants.ACTION_FIREBASE_PUSH_MESSAGE);
            filter.addAction(SBConstants.ACTION_ACTIVITY_RECOGNISED);
            filter.addAction(SBConstants.ACTION_TAKEOVER);
            filter.addAction(SBConstants.ACTION_GEOFENCE);
            filter.addAction(SBConstants.ACTION_FOREGROUND_CLICKED);

            activity.registerReceiver(sbr, filter);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught and logged here.
     */
    private void unregisterReceiver(Context activity) {
        try {

            activity.unregisterReceiver(sbr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With START_STICKY, the system may restart a killed service with a null Intent; in that case
     * no branch runs, and START_STICKY is returned again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Trying", "To START");

        if (intent != null) {
            String action = intent.getAction();
            intent.getExtras();

            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    // The full start-up runs only after onInitSuccess has accepted the key;
                    // otherwise the service enters the foreground briefly and stops.
                    if (validKey) {
                    final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
                    // Wraps the existing default handler so that uncaught exceptions are logged
                    // and then passed on; every start adds another wrapper around the previous
                    // one.
                    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                            e.printStackTrace();
                            if (appHandler != null)
                                appHandler.uncaughtException(t, e);
                        }
                    });
                    // From here on, getDataReceiver broadcasts through the service's own context
                    // rather than the host's.
                    mContext = this;

                    SBDeviceUuidFactory sbDeviceUuidFactory = new SBDeviceUuidFactory(this);
                    // deviceId becomes part of every voucher and profile path, so database
                    // bookkeeping depends on the service having started.
                    deviceId = sbDeviceUuidFactory.getDeviceUuid().toString();

                    // Announces this package to every receiver registered for ACTION_TAKEOVER,
                    // including this app's own SBBroadcastReceiver, whose onTakeover here does
                    // nothing.
                    Intent msgIntent = new Intent(SBConstants.ACTION_TAKEOVER);
                    msgIntent.putExtra(SBConstants.EXTRA_TAKEOVER_ORIGIN, getPackageName());
                    sendBroadcast(msgIntent);

                    startForeground(SBNotification.getNotificationId(),
                            SBNotification.getNotification(getApplicationContext()));
                    // Uses the config's init code as the company id; remoteConfig must be
                    // non-null, which holds when the service was started from the config-ready
                    // paths of startListening.
                    init(remoteConfig.getInitCode(mContext), remoteConfig.getAppId(), mContext);
                    Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");

                    FirebaseApp.initializeApp(this);
                    registerFirebaseTopic("test", SBAPIReceiverService.this);

                        initRemoteConfig();
                    initRtdb(this);
                    initAudioListener(this);

                        instance = this;
                        // Set last, so stopListening and stopSBService act only once every step
                        // above has run.
                        isRunning = true;

                    }
                    else
                    {
                        // After startForegroundService, the service must call startForeground
                        // within a few seconds or the system ends the app, so it does so here even
                        // though it stops immediately.
                        startForeground(SBNotification.getNotificationId(),
                                SBNotification.getNotification(getApplicationContext()));
                        stopForegroundService();
                    }

                    break;

                case ACTION_STOP_FOREGROUND_SERVICE:


                    // Stop order: halt the receiver, give up audio focus, unregister the broadcast
                    // receiver from the host's context, remove the notification, then clear the
                    // shared instance and the running flag.
                    mSBReceiver.stop();
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
                    parentActivity.unregisterReceiver(sbr);

                    stopForegroundService();
                    instance = null;
                    isRunning = false;
                    break;

                }
            }
            return START_STICKY;
        }

    /**
     * Removes the foreground notification; STOP_FOREGROUND_REMOVE is the API 24 form and
     * stopForeground(true) the older one. stopSelf then ends the started service.
     */
    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");

        // Stop foreground service and remove the notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(STOP_FOREGROUND_REMOVE);
        else
            stopForeground(true);
        // Stop the foreground service.

        stopSelf();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only in started mode, so binding is not supported.
        return null;
    }

    @Override
    @Deprecated
    public void onTextMessageRecieved(String shortMessage, String longMessage, String imageUrl) {

    }

    /**
     * Forwards an image message to imageListener if one is set; notifyMessageReceived and
     * getMessage call it with the placeholder bitmap.
     */
    @Override
    public void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image, String actionUrl) {
        if(imageListener!=null)
            imageListener.onImageDownloaded(shortMessage,longMessage,image,actionUrl);
    }

    @Override
    public void onPushMessageReceived(String messageBody) {

    }

    @Override
    public void onTakeover(Context context) {
    }


    protected interface SBAPIReceiverCallBack {

        public void getDataReceiver(int flagMessage, String rcvMessage, String shortMessage, String longMessage, String imageUrl);

    }

    /**
     * Static nested class holding an explicit reference to the service. It is created in reInit
     * with the default Handler constructor, so it runs on the looper of the thread that created
     * it, and messages from onSBReceiver are handled in the order sent.
     */
    private static class RegHandler extends Handler {

        private StringBuilder mTextBuilder = new StringBuilder();
        private SBAPIReceiverService mSbApiReceiver;
        private String mBaseUrl = "http://203.0.113.10/API/v1/";
        private float currentTime = 0;

        public RegHandler(SBAPIReceiverService act) {
            mSbApiReceiver = act;
        }

        /**
         * Joins two pieces with "#": append("a", "b") returns "a#b".
         */
        protected String append(String existing_data, String new_data) {

            String latestData = "";

            if (existing_data == "") {
                latestData = new_data;
            } else {
                latestData = existing_data + "#" + new_data;
            }

            return latestData;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_SET_RECG_TEXT:

                    // arg1 carries the character code that onSBReceiver took from message.charAt.
                    char ch = (char) msg.arg1;

                    mSbApiReceiver.mMsgReceived = mSbApiReceiver.mMsgReceived + ch;
                    SBLogHelper.d(TAG, "---recognition : " + ch);
                    break;

                case MSG_RECG_START:

                    mTextBuilder.delete(0, mTextBuilder.length());
                    mSbApiReceiver.mMsgReceived = "";
                    SBLogHelper.d(TAG, "---start receiving data");
                    break;

                case MSG_RECG_END:
                    // An empty message, for example from onSBReceiver with "" as text, ends here
                    // without any broadcast or routing.
                    if(!mSbApiReceiver.mMsgReceived.isEmpty()) {
                        int companyId;
                        int messageNum;
                        String otp;
                        String otpString = "";
                        String shortMsg = "No Internet Connection";
                        String longMsg = "Connect to internet for more details!";
                        String imgUrl = "";
                        int bandId;

                        // The message number travels in arg2 and the company id in arg1; the
                        // remaining fields come from the Bundle keys set in onSBReceiver.
                        companyId = msg.arg1;
                        messageNum = msg.arg2;

                        Bundle bundle = msg.getData();
                        otp = bundle.getString("senderCode");
                        bandId = bundle.getInt("bandId");
                        int messageType = bundle.getInt("messageType");
                        int partnerId = bundle.getInt("partnerId");
                        int isNegative = bundle.getInt("isNegative");
                        int multiplier = bundle.getInt("multiplier");

                        SBLogHelper.d(TAG, "companyId : " + companyId + ", msg num : " + messageNum);
                        // isNetworkAvailable uses the context that reInit stored in mDecoding.
                        mSbApiReceiver.mDecoding.isOnline = mSbApiReceiver.mDecoding.isNetworkAvailable();
                        mSbApiReceiver.mDecoding.companyId = String.valueOf(companyId);

                        // Case-insensitive check for a fixed marker text; a message containing it
                        // is treated as a direct message and not routed by type.
                        boolean isDirectMessage = mSbApiReceiver.mMsgReceived.toLowerCase().contains("sonicboom - ");

                        SBLogHelper.d(TAG, "mMsgReceived : " + mSbApiReceiver.mMsgReceived);
                        // Every non-empty message is first broadcast with flag 0 and the raw text;
                        // direct messages then get a second broadcast with flag 1.
                        mSbApiReceiver.getDataReceiver(0, mSbApiReceiver.mMsgReceived, mSbApiReceiver.mMsgReceived, "", "");
                        if (!mSbApiReceiver.mMsgReceived.isEmpty()) {
                            if (isDirectMessage) {
                                shortMsg = "Direct Message";
                                longMsg = "";

                                mSbApiReceiver.mDecoding.isReady = true;
                                mSbApiReceiver.getDataReceiver(1, mSbApiReceiver.mMsgReceived, mSbApiReceiver.mMsgReceived, longMsg, imgUrl);
                            } else {
                                shortMsg = mSbApiReceiver.mMsgReceived;

                                mSbApiReceiver.mDecoding.messageNumber = messageNum;

                                // Left-pads the message number with zeros to at least six digits:
                                // 4217 becomes "004217", and 1234567 stays "1234567". The result
                                // is only used as the code passed to authListener.
                                otpString = String.valueOf(messageNum);

                                // Pad the code to six digits
                                while (otpString.length() < 6) {
                                    otpString = "0" + otpString;
                                }


                                // Routes by message type. Online types decode a full id and look
                                // it up in Firebase. Online and offline mix types go to
                                // mixedMessageListener. Multi-layer text goes to
                                // textMessageListener. Offline numeric types go to
                                // numericMessageListener. Online message types go to authListener.
                                // Most branches also require the message's partnerId to equal the
                                // config's; an unknown type delivers nothing.
                                switch (messageType) {

                                    case SBConstants.SB_MT_RADIO_AND_TV:
                                    case SBConstants.SB_MT_ONLINE_PROMOTION:
                                    case SBConstants.SB_MT_ONLINE_MESSAGE_WITH_EXPIRATION_DATE_1:
                                        long fullMessageId = SBUtils.decodeMessage(messageNum, multiplier, isNegative);
                                        // The sender code from onSBReceiver's validation code
                                        // becomes otp, which later selects the send event in
                                        // notifyMessageReceived.
                                        mSbApiReceiver.getMessage(String.valueOf(fullMessageId), otp);
                                        break;

                                    case SBConstants.SB_MT_ONLINE_MIX_MESSAGE_1:
                                    case SBConstants.SB_MT_ONLINE_MIX_MESSAGE_2:
                                    case SBConstants.SB_MT_ONLINE_MIX_MESSAGE_3:
                                        if (mixedMessageListener != null && remoteConfig.getPartnerId() == partnerId) {
                                            mixedMessageListener.onMixedMessageReceived(messageNum, shortMsg.toUpperCase());
                                        }
                                        break;

                                    case SBConstants.SB_MT_OFFLINE_MIX_MESSAGE_1:
                                    case SBConstants.SB_MT_OFFLINE_MIX_MESSAGE_2:
                                    case SBConstants.SB_MT_OFFLINE_MIX_MESSAGE_3:
                                        if (mixedMessageListener != null && remoteConfig.getPartnerId() == partnerId) {
                                            mixedMessageListener.onMixedMessageReceived(messageNum, shortMsg.toUpperCase());
                                        }
                                        break;

                                    case SBConstants.SB_MT_MULTI_LAYER_TEXT_MESSAGE_1:
                                    case SBConstants.SB_MT_MULTI_LAYER_TEXT_MESSAGE_2:
                                    case SBConstants.SB_MT_MULTI_LAYER_TEXT_MESSAGE_3:
                                        if (textMessageListener != null && remoteConfig.getPartnerId() == partnerId) {
                                            textMessageListener.onTextMessageReceived(shortMsg.toUpperCase());
                                        }
                                        break;


                                    case SBConstants.SB_MT_OFFLINE_MESSAGE_1:
                                    case SBConstants.SB_MT_OFFLINE_MESSAGE_2:
                                    case SBConstants.SB_MT_OFFLINE_MESSAGE_WITH_EXPIRATION_DATE_1:
                                    case SBConstants.SB_MT_OFFLINE_MESSAGE_WITH_EXPIRATION_DATE_2:
                                        // Numeric delivery also requires the config's receive type
                                        // to equal this exact message type, so each app gets only
                                        // the offline variant it is configured for.
                                        if (numericMessageListener != null && remoteConfig.getReceiveType() == messageType && remoteConfig.getPartnerId() == partnerId)
                                            numericMessageListener.onNumericMessageReceived(SBUtils.decodeMessage(messageNum, multiplier, isNegative));
                                        break;
                                    case SBConstants.SB_MT_ONLINE_MESSAGE_1:
                                    case SBConstants.SB_MT_ONLINE_MESSAGE_2:
                                    case SBConstants.SB_MT_ONLINE_MESSAGE_WITH_EXPIRATION_DATE_2:

                                        if (authListener != null)
                                            authListener.onAuthReceived(otpString);


                                        break;

                                }

                                // Set for every non-direct message whatever its type, including
                                // types that delivered nothing.
                                mSbApiReceiver.mDecoding.isReady = true;
                                mSbApiReceiver.mDecoding.messageReceived = true;

                            }
                        }
                    }
                    break;

                case MSG_PLAY_TEXT:
                    SBLogHelper.d(TAG, "---text");
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }


    /**
     * Turns null fields into empty strings and broadcasts them as ACTION_TEXT_MESSAGE through
     * mContext. A non-empty image URL also starts DownloadImageTask, which later broadcasts
     * ACTION_IMAGE_MESSAGE. The handler's flag-0 call passes "" as the URL, so it never downloads.
     * A failed broadcast is logged rather than thrown.
     */
    protected void getDataReceiver(int flagMessage, String rcvMessage, String shortMessage, String longMessage, String imageUrl) {


        rcvMessage = rcvMessage == null ? "" : rcvMessage;
        shortMessage = shortMessage == null ? "" : shortMessage;
        longMessage = longMessage == null ? "" : longMessage;
        imageUrl = imageUrl == null ? "" : imageUrl;


        Intent intent = new Intent(SBConstants.ACTION_TEXT_MESSAGE);
        intent.putExtra(SBConstants.EXTRA_FLAG_MSG, flagMessage);
        intent.putExtra(SBConstants.EXTRA_RCV_MSG, rcvMessage);
        intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
        intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
        intent.putExtra(SBConstants.EXTRA_IMG_URL, imageUrl);
        try {
            mContext.sendBroadcast(intent);
            if (!imageUrl.isEmpty()) {
                DownloadImageTask downloader = new DownloadImageTask(shortMessage, longMessage);
                downloader.execute(imageUrl);
            }
        } catch (Exception e) {
            Log.e("Failed Broadcast", e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Checks four permissions in order and, at the first one that is denied without a rationale to
     * show, requests the three-entry PERMISSIONS array and returns. A denied permission whose
     * rationale should be shown is passed over.
     */
    private static void getPermissionV2(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.INTERNET)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
            return;
        }
    }

    /**
     * Asks for PERMISSIONS through TedPermission's dialogs. On grant, it checks the microphone and
     * calls reInit on the shared instance about a second later. On denial, it tells
     * serviceListener and stops listening.
     */
    public void getPermission(Context context) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (isMicrophoneAvailable(context)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            instance.reInit();
                        }
                    }, 1000);
                } else {
                    if (serviceListener != null)
                        serviceListener.serviceStarted(false, SBConstants.PV_NO_MIC_ACCESS, SBConstants.MRT_FAILED_INIT);
                    // In the no-microphone case, listening is stopped only when a serviceListener
                    // is registered; the denial path always stops.
                    if (serviceListener != null)
                        stopListening(context);
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                if (serviceListener != null)
                    serviceListener.serviceStarted(false, SBConstants.PV_NO_PERMISSIONS, SBConstants.MRT_FAILED_INIT);
                stopListening(context);
            }
        };

        TedPermission.with(context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Permission required")
                .setRationaleMessage("Please accept the following permissions so the application can function correctly")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("OK")
                .setPermissions(PERMISSIONS)
                .check();
    }

    /**
     * If SBForegroundService is running in the foreground, sends it the stop action through
     * startService and clears both running flags; it uses mContext, not the context argument.
     */
    private void RefreshConnection(Context context) {
        service = new Intent(mContext.getApplicationContext(), SBForegroundService.class);
        if (isServiceRunningInForeground(mContext, SBForegroundService.class)) {
            service.setAction(SBConstants.ACTION.STOPFOREGROUND_ACTION);
            SBForegroundService.IS_SERVICE_RUNNING = false;
            servicerunning = false;
            mContext.startService(service);
        }
    }

    /**
     * Replaces the shared receiver, stores the ids, and gives SBTimeService the company id as its
     * key. When permissions are missing, the permission flow continues the start-up. When the
     * microphone is free, reInit runs about a second later; by then onStartCommand has finished
     * and assigned instance, which the runnable uses.
     */
    private void init(String companyId, String appId, Context context) {
        mSBReceiver = new SBReceiver();
        mCompanyId = companyId;
        mAppId = appId;
        SBTimeService.mKey = companyId;
        if (!SBUtils.hasPermissions(this)) {
            getPermission(context);
        } else if (isMicrophoneAvailable(context)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    instance.reInit();
                    Log.d(TAG, "reINIT");
                }
            }, 1000);
        } else {
            // When the microphone is busy, the listener is told about the failed start and
            // listening stops.
            if (serviceListener != null)
                serviceListener.serviceStarted(false, SBConstants.PV_NO_MIC_ACCESS, SBConstants.MRT_FAILED_INIT);
            if (serviceListener != null)
                stopListening(context);
        }
    }

    /**
     * Initialises the receiver with this service as its context and listener, then creates
     * RegHandler before Start, because onSBReceiver sends everything through mHandler. The decoder
     * gets the current context and company id, and the config's init code is passed to Start as
     * the company id.
     */
    private void reInit() {
        mSBReceiver.init(this);
        mSBReceiver.setListener(this);
        isReceivingMessage = false;
        mHandler = new RegHandler(this);
        if (mDecoding != null) {
            mDecoding.context = mContext;
            mDecoding.mCompanyIdDec = mCompanyId;
        }
        Start(remoteConfig.getInitCode(mContext), remoteConfig.getAppId());
    }

    private void Uninit() {
        mSBReceiver.uninit();
    }

    /**
     * Marks listening, starts the receiver with the six-character token length, then applies the
     * stored band.
     */
    private void Start(String companyId, String appId) {
        Log.d(TAG, "START");
        isListening = true;
        mSBReceiver.start(companyId, appId, TOKEN_LEN);
        setValidBandId(bandId);
    }

    private void Stop() {
        isListening = false;
        Log.d(TAG, "START");
        mSBReceiver.stop();
    }

    private boolean isRecordAudioAllowed() {
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Matches the running-service list by class name and foreground flag; Integer.MAX_VALUE asks
     * for as many entries as the system will return.
     */
    private static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(serviceInfo.service.getClassName()) && serviceInfo.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner, non-static class, so its tasks can call the outer getDataReceiver and read
     * mMsgReceived directly.
     */
    protected class Decoding {
        public boolean isOnline;
        public boolean isReady;
        public int messageNumber;
        public String companyId;
        public String mCompanyIdDec;
        public boolean messageReceived = false;
        public Context context;
        public String validationCode;

        public Decoding() {
        }

        /**
         * Runs downloadContent on a background thread; the string that DownloadTask returns is not
         * used, because the task has no onPostExecute.
         */
        public void DlTask(String url) {
            new DownloadTask().execute(url);
        }

        private class DownloadTask extends AsyncTask<String, Void, String> {

            String returnMessage;

            @Override
            protected String doInBackground(String... params) {
                try {
                    return downloadContent(params[0]);
                } catch (IOException e) {
                    // An IOException, including an HTTP error status raised by getInputStream,
                    // becomes this fixed text instead of an exception.
                    return "Unable to retrieve data. URL may be invalid.";
                }
            }

        }

        protected void DlDataTask(String url, String data) {
            new SendDeviceDetails().execute(url, data);
        }

        /**
         * POSTs params[1] to params[0] and returns the response body read one character at a time.
         * Any exception leaves the text read so far, possibly empty, and the connection is always
         * closed. The read timeout is 30 minutes and the connect timeout 2 minutes.
         */
        private class SendDeviceDetails extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                String data = "";

                HttpURLConnection httpURLConnection = null;
                try {

                    httpURLConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                    httpURLConnection.setReadTimeout(1800000);
                    httpURLConnection.setConnectTimeout(120000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                    // writeBytes keeps only the low eight bits of each character, so the request
                    // body is sent as single-byte text.
                    wr.writeBytes(params[1]);

                    wr.flush();
                    wr.close();

                    InputStream in = httpURLConnection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in);

                    int inputStreamData = inputStreamReader.read();
                    while (inputStreamData != -1) {
                        final char current = (char) inputStreamData;
                        inputStreamData = inputStreamReader.read();
                        data += current;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }

                }
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the main thread after the background work and only logs the response.
                SBLogHelper.d("sbapi", result);
            }
        }


        /**
         * Sends a POST with no body, reads at most 10000 characters of the reply and expects a
         * JSON array. The first object's short message, full message and image URL are broadcast
         * with flag 1 together with the current recognised text. Any parse or field error is
         * logged with the raw text and nothing is broadcast.
         */
        private String downloadContent(String myurl) throws IOException {
            InputStream is = null;
            int len = 10000;
            String contentAsString = "";

            try {
                Log.d("bbbtext url ", myurl + "");

                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1800000);
                conn.setConnectTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.connect();
                // Reading the response code sends the request; getInputStream then throws an
                // IOException for error statuses, and that exception propagates to DownloadTask.
                conn.getResponseCode();


                is = conn.getInputStream();
                // Convert the InputStream into a string
                String thisContentAsString = convertInputStreamToString(is, len);
                try {
                    JSONArray jsonArray = new JSONArray(thisContentAsString);
                    JSONObject obj = jsonArray.getJSONObject(0);
                    String titleMessage = obj.getString("msg_short_message");
                    String bodyMessage = obj.getString("msg_full_message");
                    String extradata = obj.getString("msg_extra_data");
                    String imageUrl = obj.getString("msg_image_url");

                    getDataReceiver(1, mMsgReceived, titleMessage, bodyMessage, imageUrl);
                    mDecoding.messageReceived = true;
                    isReady = true;


                } catch (Throwable t) {
                    Log.e(TAG, "Unreadable message data: " + thisContentAsString, t);
                }

            } finally {
                if (is != null) {
                    is.close();
                }
            }
            return contentAsString;
        }

        /**
         * Treats the device as online only when there is an active network and it reports
         * connected.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        // Reads an InputStream and converts it to a String.
        private String convertInputStreamToString(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            int total = 0;
            int read;
            while (total < len && (read = reader.read(buffer, total, len - total)) != -1) {
                total += read;
            }
            return new String(buffer, 0, total);
        }

    }

    /**
     * The key counts as valid only when both values are at least 1; for example, (3, 0) fails. The
     * result is reported to serviceListener and stored in validKey for onStartCommand, and a
     * failure stops listening on the host's context.
     */
    public void onInitSuccess(int packageId, int type) {


        boolean success = true;
        if(packageId < 1)
            success =false;
        if(type < 1)
            success =false;

        if (serviceListener != null)
            serviceListener.serviceStarted(success, packageId, type);
        validKey = success;
        if(!success)
            stopListening(parentActivity);

    }

    /**
     * Replays one recognised message into RegHandler as a start message, one message per
     * character, then an end message carrying the numbers and Bundle; the shared queue keeps that
     * order. The debug listener gets the raw fields, with the text in upper case, on the main
     * looper; partNumber and totalParts reach only the debug listener. mHandler must exist, so
     * reInit has to run first.
     */
    @Override
    public void onSBReceiver(final int companyId, final int intMaxMultiplier, final int messageNum, final int bandId, final int messageType, final int partnerId,final int isNegative, final int partNumber, final int totalParts, final String message, final String validationCode) {

        mHandler.sendEmptyMessage(MSG_RECG_START);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(sbapiDebug!=null)
                    sbapiDebug.onMessageRecognized(companyId, intMaxMultiplier, messageNum, bandId, messageType, partnerId, isNegative, partNumber,totalParts,message.toUpperCase(),validationCode);
            }
        });
        // Feed the recognized text to the handler one character at a time
        for (int i = 0; i < message.length(); i++) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECG_TEXT, message.charAt(i), 0));
        }

        Bundle bundle = new Bundle();
        bundle.putString("senderCode", validationCode);
        bundle.putInt("bandId", bandId);
        bundle.putInt("messageType", messageType);
        bundle.putInt("partnerId", partnerId);
        bundle.putInt("multiplier", intMaxMultiplier);
        bundle.putInt("isNegative", isNegative);

        // companyId and messageNum ride in arg1 and arg2; the validation code, band, type,
        // partner, multiplier and sign flag ride in the Bundle.
        Message msg = mHandler.obtainMessage(MSG_RECG_END, companyId, messageNum);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }



    /**
     * Fetches an image on a background thread and broadcasts it as Base64 with its texts from the
     * main thread. A failed fetch or decode gives null, which is replaced by the bundled not-found
     * drawable, so a broadcast is always attempted. It broadcasts through the service's own
     * sendBroadcast, not through mContext.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        String shortMessage;
        String longMessage;

        public DownloadImageTask(String shortMessage, String longMessage) {
            this.shortMessage = shortMessage;
            this.longMessage = longMessage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bmp = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
            Intent intent = new Intent(SBConstants.ACTION_IMAGE_MESSAGE);

            if (result == null)
                result = BitmapFactory.decodeResource(getResources(), R.drawable.notfound);

            intent.putExtra(SBConstants.EXTRA_IMG_PARCEL, SBUtils.bitmapToBase64(result));
            intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
            intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
            try {
                sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("Failed Broadcast", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the image to fit inside maxWidth by maxHeight while keeping its aspect ratio, and may
     * enlarge it. Example: 400x200 into 100x100 gives ratioBitmap 2.0 and ratioMax 1.0, so the
     * height becomes 100/2 = 50 and the result is 100x50. A bound of zero or less returns the
     * image unchanged.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }


    public interface SBMessageListener{
        void onMessageReceived(String shortMessage, String longMessage, String imageUrl, Bitmap image, String actionUrl);
    }
    public interface MixedMessageListener{
        void onMixedMessageReceived(int actualMessage, String shortMessage);
    }

    public interface NumericMessageListener{
        void onNumericMessageReceived(long actualMessage);
    }

    public interface TextMessageListener{
        void onTextMessageReceived(String message);
    }

    public interface AuthListener{
        void onAuthReceived(String message);
    }

    public interface SBImageListener{
        void onImageDownloaded(String shortMessage, String longMessage, Bitmap image, String actionUrl);
    }
    /**
     * Called with false and a library error code when permissions or the microphone are missing,
     * and with the package id and type when onInitSuccess runs.
     */
    public interface ServiceListener{
        void serviceStarted(boolean success, int packageId, int type);
    }
    /**
     * Called on the main looper for every recognised message, before any type routing, with the
     * text already in upper case.
     */
    public interface SBAPIDebug{
        void onMessageRecognized(int companyId, int intMaxMultiplier, int messageNum, int bandId, int messageType, int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationCode);
    }

    /**
     * Subscribes this device to the push topic asynchronously and only logs whether the
     * subscription succeeded; the context argument is not used.
     */
    private void registerFirebaseTopic(String topic, Context context) {
        Log.d(TAG, "Subscribing to "+topic+" topic");
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        String msg = "Subscribed";
                        if (!task.isSuccessful()) {
                            msg = "Failed to subscribe";
                        }
                        Log.d(TAG, msg);
                    }
                });


    }

    String token;

    /**
     * Clears the token field and requests the instance id; when the request completes, its
     * listener stores the returned token in the token field.
     */
    private String getFirebaseToken()
    {
        token="";
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;

                        }

                        // Get new Instance ID token
                        token = task.getResult().getToken();


                    }
                });

        return token;
    }


    /**
     * Hands the band to the shared receiver; Start calls this right after starting it.
     */
    private void setValidBandId(int validBandId)
    {
        mSBReceiver.setValidBandId(validBandId);

    }



}
