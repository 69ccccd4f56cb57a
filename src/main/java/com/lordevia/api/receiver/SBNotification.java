/*
 * Builds and posts the SDK's Android notifications. The receiver-side and sender-side status
 * notifications are each built once, posted, and cached in a static field, so later callers get
 * the same object back. Promo notifications go out at high priority, and tapping one opens the
 * host app's launch activity or a web link. On Android O and later, every method registers its
 * channel before posting, because a notification on an unregistered channel is not shown. The
 * inbox summary runs in steps: it reads the device's vouchers, looks up each unredeemed voucher's
 * message asynchronously, and posts once the last lookup reports back, tracking progress in static
 * counters that each run resets.
 */
package com.lordevia.api.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Every member is static, so the cached notifications and the customisable texts are shared by the
 * whole process.
 */
public class SBNotification {
    /**
     * Receiver notification id, also returned by getNotificationId so a caller can refer to the
     * same posted entry.
     */
    private static final int NOTIFICATION_ID = 2617;
    private static final String CHANNEL_ID = "SONICBOOM";

    /**
     * Kept distinct from NOTIFICATION_ID so the receiver and sender notifications can be on screen
     * at the same time.
     */
    private static final int SENDER_NOTIFICATION_ID = 2618;
    private static final String SENDER_CHANNEL_ID = "SONICBOOM2";
    /**
     * Stays null until the first getNotification call. After that, the method returns this object
     * without rebuilding, so later changes to the receiverNotification fields have no effect.
     */
    private static Notification notification;
    private static Notification senderNotification;
    public static Class mClass;
    public static Intent intent;
    /**
     * These three fields are read only when the receiver notification is first built, so they must
     * be set before the first getNotification call.
     */
    public static int receiverNotificationDrawableIconId = R.drawable.sample_logo;
    public static String receiverNotificationTitle = "Listening for new promos";
    public static String receiverNotificationText = "This app is using the microphone";
    /**
     * Read only when getNotificationSender first builds its notification.
     */
    public static String senderNotificationTitle = "SB SDK";
    public static String senderNotificationText = "SB SDK is running";
    /**
     * Builds the receiver notification on the first call, posts it under NOTIFICATION_ID, and
     * caches it. Every later call skips straight to the return.
     */
    protected static Notification getNotification(Context context) {
        if (notification == null) {

            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID);

            // NotificationChannel exists only from API 26. On older versions the builder ignores
            // the channel id, so skipping this block is harmless there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Minimum importance keeps the entry silent and out of heads-up display. The name
                // given here is what the user sees in the app's notification settings.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MIN);
                // Configure the notification channel.
                channel.setDescription(context.getPackageName());
                // On O and later, the channel's sound setting overrides the builder's defaults, so
                // the sound is cleared here as well.
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);

                // Re-creating an existing channel is allowed. Android keeps the importance and
                // alert settings the channel already has and updates only its name and
                // description.
                notificationManager.createNotificationChannel(channel);
            }

            // Tapping this notification sends a broadcast with this action instead of opening an
            // activity. Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
            // every build.
            Intent intent = new Intent();
            intent.setAction(SBConstants.ACTION_FOREGROUND_CLICKED);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // Stored in the static field first, so that the return below hands back this instance.
            notification =
                    notificationBuilder.setSmallIcon(receiverNotificationDrawableIconId)
                            .setTicker("New Ticker Message").setDefaults(Notification.DEFAULT_ALL)
                            .setContentTitle(receiverNotificationTitle)
                            .setContentText(receiverNotificationText)
                            .setSound(null)
                            .setContentInfo("Content Info")
                            .setContentIntent(pendingIntent)
                            .build();

            // Posting happens only inside the null check, so the notification is shown once per
            // process unless something else cancels it.
            notificationManager.notify(
                    NOTIFICATION_ID, notificationBuilder.build());
        }
        return notification;
    }
    /**
     * Builds the sender notification once. It registers the same channel id as getNotification, so
     * both entries share one user-visible channel and its settings.
     */
    public static Notification getNotificationSender(Context context) {
        // Cached apart from the receiver's notification, under its own id.
        if (senderNotification == null) {

            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MIN);
                // Configure the notification channel.
                channel.setDescription(context.getPackageName());
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);

                notificationManager.createNotificationChannel(channel);
            }

            // Uses a fixed small icon rather than receiverNotificationDrawableIconId, and sets no
            // content intent, so tapping it launches nothing.
            senderNotification =
                    notificationBuilder.setSmallIcon(R.drawable.sample_logo)
                            .setTicker("New Ticker Message").setDefaults(Notification.DEFAULT_ALL)
                            .setContentTitle(senderNotificationTitle)
                            .setContentText(senderNotificationText)
                            .setSound(null)
                            .setContentInfo("Content Info")
                            .build();

            // Posted under SENDER_NOTIFICATION_ID, so it sits alongside the receiver entry instead
            // of replacing it.
            notificationManager.notify(
                    SENDER_NOTIFICATION_ID, notificationBuilder.build());
        }
        return senderNotification;
    }

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }
    public static int getNotificationSenderId() {
        return SENDER_NOTIFICATION_ID;
    }

    /**
     * Posts a promo whose tap opens the host app's launch activity, carrying the title, body,
     * image URL and bitmap as extras.
     */
    public static void showNotification(String title, String body, String imageUrl, Bitmap image, Context context) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fresh random int, negative values included. Each call therefore normally adds a
        // separate entry rather than replacing an earlier promo.
        int mNotificationId = new Random().nextInt();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // All promo methods share the "myMain" channel. Whichever call creates it first fixes
            // its importance and alerts, because later re-creation does not change them.
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Android reads the pattern as wait, vibrate, wait, vibrate. Here that is no delay,
            // 1000 ms on, 500 ms off, then 1000 ms on.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        // setGroup bundles this with the other promo entries. setAutoCancel removes it once
        // tapped. PRIORITY_MAX matters only below O, where no channel decides importance.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(image)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);


        // Using a new UUID as the action makes each PendingIntent distinct. Matching ignores
        // extras, so with request code 0 a shared action would let one promo's extras replace
        // another's. The same id is also passed as "x_id" for the opened activity.
        String xId = UUID.randomUUID().toString();
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and the
        // chained putExtra would then throw, so the host app must declare one. CLEAR_TASK with
        // NEW_TASK restarts the app's task at its launch activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(SBConstants.EXTRA_SHORT_MSG, title)
                .putExtra(SBConstants.EXTRA_LONG_MSG, body)
                .putExtra(SBConstants.EXTRA_IMG_URL, imageUrl)
                .putExtra(SBConstants.EXTRA_IMG_PARCEL, image)
                .putExtra("x_id", xId)
                .setAction(xId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);


        mBuilder.setContentIntent(pendingIntent);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Same as the overload above, except there is no image URL extra. The bitmap is first passed
     * through SBUtils.bitmapToBase64 and stored under EXTRA_IMG_PARCEL, so code reading that key
     * gets this method's result rather than a Bitmap.
     */
    public static void showNotification(String title, String body, Bitmap image, Context context) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mNotificationId = new Random().nextInt();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(image)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);


        // A unique action per promo keeps each PendingIntent separate, as in the first overload.
        String xId = UUID.randomUUID().toString();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(SBConstants.EXTRA_SHORT_MSG, title)
                .putExtra(SBConstants.EXTRA_LONG_MSG, body)
                .putExtra(SBConstants.EXTRA_IMG_PARCEL, SBUtils.bitmapToBase64(image))
                .putExtra("x_id", xId)
                .setAction(xId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);


        mBuilder.setContentIntent(pendingIntent);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Opens actionUri in a viewer instead of launching the host app. actionUri must not be null,
     * because contains is called on it.
     */
    public static void showNotification(String title, String body, Bitmap image, Context context, final String actionUri) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mNotificationId = new Random().nextInt();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(image)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);

        // Matches "http" anywhere in the string, so both http and https values pass. Any other
        // value leaves the notification with no content intent.
        if (actionUri.contains("http")) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(actionUri));
            // Intent matching includes the data URI, so different links get separate
            // PendingIntents. Flags 0 reuses an existing one for the same link.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            mBuilder.setContentIntent(pendingIntent);
        }

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Reads the device's received vouchers once from /sb_user_data/appId/deviceUuid and forwards
     * them to the list overload. This depends on SBAPIReceiverService.firebaseDatabase and
     * remoteConfig already being set.
     */
    @Deprecated
    public static void showInboxStyleNotification(Context context) {
        SBAPIReceiverService.firebaseDatabase.getReference("/sb_user_data").
                child(SBAPIReceiverService.remoteConfig.getAppId())
                .child(new SBDeviceUuidFactory(context).getDeviceUuid().toString())
                .child("received_vouchers")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<SBVoucher> vouchers = new ArrayList<>();
                        for (DataSnapshot eachChild : dataSnapshot.getChildren()) {
                            SBVoucher voucher = eachChild.getValue(SBVoucher.class);
                            vouchers.add(voucher);
                        }

                        // An empty voucher list shows nothing, not even a zero-count summary.
                        if (vouchers.size() > 0) {
                            showInboxStyleNotification(vouchers, context);
                        }
                    }

                    // A failed read is ignored, so no notification appears.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * lookupCount counts vouchers fully processed, whether skipped as redeemed or looked up.
     * voucherCount counts lookups that found their message. Both are reset at the start of each
     * call, so runs must not overlap while callbacks are pending.
     */
    static int lookupCount;
    static int voucherCount;

    /**
     * messages gathers "short-full" text lines, and inboxStyle gathers the lines shown in the
     * expanded notification. Both are shared with the asynchronous callbacks below.
     */
    static StringBuilder messages;
    static NotificationCompat.InboxStyle inboxStyle;
    /**
     * Looks up the message for each unredeemed voucher and posts one summary when all vouchers are
     * accounted for.
     */
    protected static void showInboxStyleNotification(final List<SBVoucher> vouchers, Context context) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id, so each new summary replaces the previous one.
        int mNotificationId = 7843912;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }


        messages = new StringBuilder();

        // Adds the notification string separated by newlines
        messages.append("You have " + vouchers.size() + " new vouchers.\n------------------------------\n");

        // Must be reset before the loop, because the redeemed branch increments lookupCount
        // synchronously.
        lookupCount = 0;
        voucherCount = 0;
        inboxStyle =
                new NotificationCompat.InboxStyle();

        // Example: with three vouchers, one redeemed, lookupCount is 1 after the loop, and the
        // second lookup to finish brings it to 3. If every voucher is redeemed, no lookup runs, so
        // the check below is never reached and nothing is posted.
        for (final SBVoucher voucher : vouchers) {
            // A redeem date of 0 marks an unredeemed voucher. Redeemed ones still advance
            // lookupCount in the else branch, so the completion check can reach vouchers.size().
            if (voucher.getRedeemDate() == 0L) {
                // Fetches the message once from /sb_message_list/appId/messageId.
                SBAPIReceiverService.firebaseDatabase.getReference("/sb_message_list").child(SBAPIReceiverService.remoteConfig.getAppId())
                        .child(voucher.getMessageId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                SBMessageData messageData = dataSnapshot.getValue(SBMessageData.class);
                                // lookupCount counts finished lookups whether or not the message
                                // exists. voucherCount counts only those found.
                                lookupCount++;
                                if (messageData != null) {
                                    // Each found message adds its short and full text joined by a
                                    // dash, one per line.
                                    messages.append(messageData.getShort_message() + "-" + messageData.getFull_message() + "\n");
                                    // Only the short message is shown as an inbox line.
                                    inboxStyle.addLine(messageData.getShort_message());
                                    voucherCount++;
                                }

                                // Show the summary once every voucher has been looked at
                                if (lookupCount == vouchers.size() && voucherCount > 0) {
                                    // Example: three unredeemed vouchers with one missing message
                                    // gives the title "You have 2 vouchers waiting to be
                                    // redeemed."
                                    inboxStyle.setBigContentTitle("You have " + voucherCount + " vouchers waiting to be redeemed.");
                                    if (voucherCount > 0)
                                    {
                                        inboxStyle.setSummaryText(voucherCount + " Vouchers");
                                    }

                                    // The inbox style supplies the expanded view, so no content
                                    // text is set.
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(context, "myMain")
                                                    .setSmallIcon(R.drawable.icon)
                                                    .setContentTitle("New Promotions")
                                                    .setTicker("You have new vouchers")
                                                    .setStyle(inboxStyle)
                                                    .setGroup("promo")
                                                    .setAutoCancel(true)
                                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                                    .setDefaults(Notification.DEFAULT_ALL);

                                    // A unique action keeps this PendingIntent from matching an
                                    // earlier summary's, as with the single promos.
                                    String xId = UUID.randomUUID().toString();
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                                            .putExtra(SBConstants.EXTRA_SHORT_MSG, "Opening Microsite...")
                                            .putExtra("x_id", xId)
                                            .setAction(xId)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                                    mBuilder.setContentIntent(pendingIntent);


                                    // Posted under the fixed id, so it updates any earlier summary
                                    // in place.
                                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                                }
                            }

                            // A cancelled lookup never increments lookupCount, so in that run the
                            // summary is never posted.
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
            } else {
                // Redeemed vouchers need no lookup but still count toward vouchers.size().
                lookupCount++;
            }
        }
    }

    /**
     * Posts a quiet alert under the fixed id 463281, so repeated calls update one entry. There is
     * no content intent, so tapping only dismisses it.
     */
    @Deprecated
    public static void showLocationNotification(String title, String body, Context context) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Decoded from resources on every call to serve as the large icon.
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alert);
        int mNotificationId = 463281;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same "myMain" id as the promos. If a promo already created the channel, its
            // vibration and lights stay on, because settings below do not change an existing
            // channel.
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        // setOnlyAlertOnce stops updates to the same id from re-alerting. PRIORITY_LOW and
        // setSound(null) take effect only below O, where no channel governs.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "myMain")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(image)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)
                        .setGroup("promo")
                        .setAutoCancel(true)
                        .setSound(null)
                        .setOnlyAlertOnce(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setDefaults(Notification.DEFAULT_ALL);

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
