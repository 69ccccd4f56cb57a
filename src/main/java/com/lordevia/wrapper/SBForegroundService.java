/*
 * Runs as a started, unbound Android service that keeps a receiver notification up while
 * listening. The start-foreground action shows a toast, registers the notification channel
 * "Listening" on Android 8.0 and later, builds an ongoing notification, and moves the service into
 * the foreground. The stop-foreground action removes that notification and stops the service. Any
 * other action, including the play action the notification itself sends back, changes nothing, and
 * the service stays sticky.
 */
package com.lordevia.wrapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;

public class SBForegroundService extends Service {

    public static boolean IS_SERVICE_RUNNING = false;

    public SBForegroundService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        System.out.println("startId: " + startId);
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        if (SBConstants.ACTION.STARTFOREGROUND_ACTION.equals(action)) {
            Log.d("Sbapi ", "On");
            showNotification();
        } else if (SBConstants.ACTION.STOPFOREGROUND_ACTION.equals(action)) {
            Log.d("Sbapi ", "Off");
            stopForeground(true);
            stopSelf();
        }
        // Returned even after stopSelf; it only matters when the system kills a service that is
        // still started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showNotification() {
        Toast.makeText(getApplicationContext(), "LISTENING SERVICE", Toast.LENGTH_SHORT).show();

        Intent playIntent = new Intent(getApplicationContext(), SBForegroundService.class);
        playIntent.setAction(SBConstants.ACTION.PLAY_ACTION);
        // Request code 0 and flags 0 mean later calls with an equal intent get back the existing
        // PendingIntent.
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Bitmap icons = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.icon);

        Context mContext = getApplicationContext();

        NotificationManager mNotifyManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so createChannel, which is marked as
        // requiring that level, is called only behind this check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            createChannel(mNotifyManager);
        }

        // The channel id "Listening" must match the id registered in createChannel, or on API 26
        // and later the notification cannot be posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,  "Listening")
                .setContentTitle("Sonicboom Receiver")
                .setTicker("Sonicboom Receiver")
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(Bitmap.createScaledBitmap(icons, 128, 128, false))
                .setContentIntent(pendingPlayIntent)
                .setOngoing(true);




        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {



            NotificationChannel notificationChannel = new NotificationChannel("Listening", "Listening", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("Notifications for receiver");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // A later stopForeground(true) removes this notification.
        startForeground(SBConstants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                notification);

    }

    /**
     * Uses "Listening" as both the channel id and its visible name. It enables blue lights and
     * sets default importance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(NotificationManager notificationManager)
    {
        String name = "Listening";
        String description = "Notifications for receiver";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(name, name, importance);

        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE );

        notificationManager.createNotificationChannel(mChannel);

    }
}
