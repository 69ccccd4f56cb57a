/*
 * Exercises the receiver-side helpers one at a time in a Robolectric app, checking only what they
 * leave behind: recorded listener calls, sent broadcasts, posted notifications, started or stopped
 * services and enqueued work. Two nested subclasses reach protected static members of
 * SBDownloadWorker and SBNotification. Static state in the library is shared across tests: the
 * download URL, cached notifications, the SNTP address, the service's context and listeners, and
 * geofencing. tearDown resets all of these after every test so that no test sees another's
 * leftovers. Network tests use a local HTTP backend and NTP server, plus a port that nothing
 * listens on so a download can fail.
 */
package com.lordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.receiver.SBDownloadWorker;
import com.lordevia.api.receiver.SBNotification;
import com.lordevia.wrapper.SBBroadcastReceiver;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBForegroundService;
import com.lordevia.wrapper.SBGeofencing;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SBVoucher;
import com.lordevia.wrapper.firebase.SBFirebaseJobService;
import com.lordevia.wrapper.otp.SntpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.BackendServer;
import standin.NtpServer;

/** SBBroadcastReceiver, SBDownloadWorker, SBNotification, SBForegroundService, auto restart and geofencing. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverPartsTest {
    /**
     * Listener calls are recorded as strings, in arrival order, so a test can compare the whole
     * sequence in one assertion.
     */
    private final List<String> got = new ArrayList<>();
    private BackendServer backend;
    private NtpServer ntp;

    /**
     * Runs even when a test fails, because the state it resets is static and would otherwise leak
     * into the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (backend != null) backend.stop();
        if (ntp != null) ntp.stop();
        Download.reset();
        Notifications.reset();
        SntpClient.host = "pool.ntp.org";
        SntpClient.port = 123;
        SBAPIReceiverService.mContext = null;
        SBAPIReceiverService.parentActivity = null;
        // Clears the service listener through a fresh instance; teardown relies on this reaching
        // the listener that listen() set on another instance.
        new SBAPIReceiverService().setServiceListener(null);
        // Relies on the constructor to replace the listener that register() installed with null.
        new SBBroadcastReceiver(null);
        SBGeofencing.stopGeofencing(RuntimeEnvironment.getApplication());
    }

    // ---- SBBroadcastReceiver

    @Test
    public void broadcastReceiverHandsIntentsToItsListenerAndTakeoversFromOtherApps() {
        // Expected: a takeover naming this app's own package records nothing, while one from
        // another package or with no origin records "takeover". A missing longmessage or
        // messagebody shows up as an empty string.
        Application app = TestHost.setUp();
        register(app);
        app.sendBroadcast(new Intent(SBConstants.ACTION_TAKEOVER).putExtra("origin", app.getPackageName()));
        app.sendBroadcast(new Intent(SBConstants.ACTION_TEXT_MESSAGE).putExtra("shortmessage", "Coffee")
                .putExtra("longmessage", "Two coffees").putExtra("imageurl", "http://x/p.png"));
        // The image goes in as base64 of the not-found bitmap, so the listener should see that
        // bitmap's width of 64.
        app.sendBroadcast(new Intent(SBConstants.ACTION_IMAGE_MESSAGE).putExtra("shortmessage", "Cake")
                .putExtra("image", SBUtils.bitmapToBase64(SBUtils.getImageNotFound(app))).putExtra("actionurl", "http://shop"));
        app.sendBroadcast(new Intent(SBConstants.ACTION_FIREBASE_PUSH_MESSAGE).putExtra("messagebody", "pushed"));
        app.sendBroadcast(new Intent(SBConstants.ACTION_TAKEOVER).putExtra("origin", "com.other.app"));
        app.sendBroadcast(new Intent(SBConstants.ACTION_FIREBASE_PUSH_MESSAGE));
        app.sendBroadcast(new Intent(SBConstants.ACTION_TAKEOVER));
        app.sendBroadcast(new Intent(SBConstants.ACTION_FOREGROUND_CLICKED)); // no service to stop
        // Broadcasts are only delivered once the main looper runs, so nothing is recorded before
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("text Coffee|Two coffees|http://x/p.png", "image Cake||64|http://shop", "push pushed",
                "takeover", "push ", "takeover"), got);
    }

    /**
     * A single filter carries all five actions, so one receiver instance handles every broadcast
     * the test sends.
     */
    private void register(Context context) {
        IntentFilter filter = new IntentFilter(SBConstants.ACTION_TEXT_MESSAGE);
        filter.addAction(SBConstants.ACTION_IMAGE_MESSAGE);
        filter.addAction(SBConstants.ACTION_FIREBASE_PUSH_MESSAGE);
        filter.addAction(SBConstants.ACTION_TAKEOVER);
        filter.addAction(SBConstants.ACTION_FOREGROUND_CLICKED);
        context.registerReceiver(new SBBroadcastReceiver(new SBBroadcastReceiver.IBroadcastReceiver() {
            @Override
            public void onTextMessageRecieved(String shortMessage, String longMessage, String imageURL) {
                got.add("text " + shortMessage + "|" + longMessage + "|" + imageURL);
            }

            @Override
            public void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image, String actionURL) {
                // Records the image only by width; an image that failed to decode would throw here
                // rather than pass silently.
                got.add("image " + shortMessage + "|" + longMessage + "|" + image.getWidth() + "|" + actionURL);
            }

            @Override
            public void onPushMessageReceived(String message) {
                got.add("push " + message);
            }

            @Override
            public void onTakeover(Context context) {
                got.add("takeover");
            }
        }), filter);
    }

    // ---- SBDownloadWorker

    /** Reaches SBDownloadWorker's protected calls, as the receiver service does. */
    static class Download extends SBDownloadWorker {
        /**
         * Captures the default URL_GET_TEXT when the class loads, before start() overwrites it, so
         * reset() can restore it.
         */
        private static final String URL = URL_GET_TEXT;

        Download(Context context, WorkerParameters params) {
            super(context, params);
        }

        static void start(String base, String unreachable) {
            // Points online-message lookups at the local backend before getOnlineMessageData is
            // queued.
            URL_GET_TEXT = base + "/message/online";
            getTextData(base + "/message/7");
            getOnlineMessageData("1", "8", "2", "3", "secret");
            getImageData("Promo", "Full promo", base + "/files/promo.png", "http://shop");
            // One image and one text download target a port with no listener. The test expects the
            // image to arrive as the not-found bitmap and the text to stay queued for another try.
            getImageData("Gone", "", unreachable, "");
            getTextData(unreachable);
        }

        static void reset() {
            URL_GET_TEXT = URL;
        }
    }

    @Test
    public void downloadWorkerBroadcastsWhatTheBackEndServes() throws Exception {
        Application app = TestHost.setUp();
        // Only the constructor's side effects are wanted here; the instance itself is thrown away.
        new SBAPIReceiverService(app);
        backend = BackendServer.start(TestHost.DATA);
        ntp = new NtpServer().start();
        SntpClient.host = "127.0.0.1";
        SntpClient.port = ntp.getPort();
        int port;
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        Download.start(backend.getBaseUrl(), "http://127.0.0.1:" + port + "/promo.png");
        // The downloads run on worker threads, so the test polls for all four broadcasts for up to
        // 15 s.
        assertTrue(TestHost.waitFor(() -> broadcast(app, "Promo") != null && broadcast(app, "Gone") != null
                && broadcast(app, "Coffee 2 for 1") != null && broadcast(app, "Free cake") != null, 15000));
        Intent text = broadcast(app, "Coffee 2 for 1");
        assertEquals(SBConstants.ACTION_TEXT_MESSAGE, text.getAction());
        assertEquals(1, text.getIntExtra("flagmessage", 0));
        assertEquals("Two coffees for the price of one", text.getStringExtra("longmessage"));
        assertEquals("/files/promo.png", text.getStringExtra("imageurl"));
        assertEquals("A free cake with any coffee", broadcast(app, "Free cake").getStringExtra("longmessage"));
        Intent image = broadcast(app, "Promo");
        assertEquals(SBConstants.ACTION_IMAGE_MESSAGE, image.getAction());
        assertEquals("Full promo", image.getStringExtra("longmessage"));
        assertEquals("http://shop", image.getStringExtra("actionurl"));
        // The backend's promo.png is 48 pixels wide, which tells it apart from the 64-pixel
        // not-found image.
        assertEquals(48, SBUtils.base64ToBitmap(image.getStringExtra("image")).getWidth());
        // the not-found drawable is 64 pixels wide
        assertEquals(64, SBUtils.base64ToBitmap(broadcast(app, "Gone").getStringExtra("image")).getWidth());
        // the text download that the network failed waits for another try
        WorkManager workManager = WorkManager.getInstance(app);
        // Only the failed text download should match: it was attempted at least once and is back
        // in the ENQUEUED state.
        assertTrue(TestHost.waitFor(() -> retrying(workManager), 10000));
        // Cancels the retrying work so it cannot run during a later test.
        workManager.cancelAllWork();
        // Checks the value saved before start() changed it, so reset() puts back an https endpoint
        // and not the local one.
        assertTrue(Download.URL.startsWith("https://"));
    }

    /**
     * Any failure of the WorkInfo future becomes an assertion error, so a broken query fails the
     * test instead of reading as "not retrying".
     */
    private static boolean retrying(WorkManager workManager) {
        try {
            return workManager.getWorkInfosByTag(SBDownloadWorker.class.getName()).get().stream()
                    .anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Intent broadcast(Application app, String shortMessage) {
        // Iterating a copy avoids a ConcurrentModificationException when a worker adds an intent
        // during the loop.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) { // some come from other threads
            if (shortMessage.equals(intent.getStringExtra("shortmessage"))) {
                return intent;
            }
        }
        // Returns null when no broadcast has that shortmessage yet, which is what waitFor polls
        // on.
        return null;
    }

    // ---- SBNotification, SBForegroundService

    /** Reaches the receiver's foreground notification and resets both cached notifications. */
    static class Notifications extends SBNotification {
        /**
         * Makes the protected getNotification callable from the tests.
         */
        static Notification receiver(Context context) {
            return getNotification(context);
        }

        /**
         * Reflection nulls the private static fields that cache the receiver and sender
         * notifications, so each test builds its own instead of reusing one from an earlier test.
         */
        static void reset() throws Exception {
            for (String name : new String[]{"notification", "senderNotification"}) {
                java.lang.reflect.Field cached = SBNotification.class.getDeclaredField(name);
                cached.setAccessible(true);
                cached.set(null, null);
            }
        }
    }

    @Test
    public void receiverAndSenderNotificationsArePosted() throws Exception {
        Application app = TestHost.setUp();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Reset first, so both calls below build and post their notifications in this test.
        Notifications.reset();
        SBNotification.getNotificationSender(app);
        // The sender notification is expected under id 2618 and the receiver's under 2617, each
        // looked up by id in the shadow manager.
        assertEquals("SB SDK", title(shadowOf(manager).getNotification(2618)));
        Notification receiver = Notifications.receiver(app);
        assertEquals("Listening for new promos", title(receiver));
        assertEquals("Listening for new promos", title(shadowOf(manager).getNotification(2617)));
        // Tapping the receiver notification broadcasts ACTION_FOREGROUND_CLICKED, which
        // SBBroadcastReceiver handles.
        assertEquals(SBConstants.ACTION_FOREGROUND_CLICKED, shadowOf(receiver.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void showNotificationFormsPostEachPromoAndOneLocationAlert() {
        Application app = TestHost.setUp();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Bitmap image = SBUtils.getImageNotFound(app);
        // The four overloads differ in what they attach: an image URL extra, the bitmap as a
        // base64 extra, an http action URL, or a plain action string.
        SBNotification.showNotification("One", "Body one", "http://x/1.png", image, app);
        SBNotification.showNotification("Two", "Body two", image, app);
        SBNotification.showNotification("Three", "Body three", image, app, "http://shop/3");
        SBNotification.showNotification("Four", "Body four", image, app, "shop");
        SBNotification.showLocationNotification("Near", "A shop is near", app);
        // Both location alerts share id 463281, so the second replaces the first: four promos plus
        // one alert make five, and that id shows "Nearer".
        SBNotification.showLocationNotification("Nearer", "The shop is here", app);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(5, posted.size());
        assertEquals("Nearer", title(shadowOf(manager).getNotification(463281)));
        Intent one = shadowOf(find(posted, "One").contentIntent).getSavedIntent();
        assertEquals("http://x/1.png", one.getStringExtra("imageurl"));
        assertEquals(SBUtils.bitmapToBase64(image), shadowOf(find(posted, "Two").contentIntent).getSavedIntent()
                .getStringExtra("image"));
        Intent three = shadowOf(find(posted, "Three").contentIntent).getSavedIntent();
        // An http action URL turns the tap into an ACTION_VIEW intent carrying that URL as its
        // data.
        assertEquals(Intent.ACTION_VIEW, three.getAction());
        assertEquals("http://shop/3", three.getDataString());
        // The action "shop" is not a URL, and the test expects the notification to have no tap
        // intent at all.
        assertNull(find(posted, "Four").contentIntent);
    }

    @Test
    public void inboxStyleNotificationSumsUpUnredeemedVouchers() {
        Application app = TestHost.setUp();
        // The database and remote config are set up first, and the looper idle lets their queued
        // work finish before any writes.
        SBAPIReceiverService.initRtdb(app);
        new SBRemoteConfig(new SBAPIReceiverService(app)).init(app);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseDatabase database = SBAPIReceiverService.firebaseDatabase;
        // Only messages 7 and 8 exist in the list, so the voucher for message 9 has no entry to
        // show.
        database.getReference("/sb_message_list/test-app/7").setValue(Map.of("short_message", "Coffee", "full_message", "2 for 1"));
        database.getReference("/sb_message_list/test-app/8").setValue(Map.of("short_message", "Cake", "full_message", "free"));
        String vouchers = "/sb_user_data/test-app/" + new SBDeviceUuidFactory(app).getDeviceUuid() + "/received_vouchers";
        // Of the three vouchers, e2 is redeemed and e3's message is missing, so only e1 for
        // message 7 ("Coffee") should be counted.
        SBVoucher redeemed = new SBVoucher(1L, "e2", "8");
        redeemed.setRedeemDate(2L);
        database.getReference(vouchers).push().setValue(new SBVoucher(1L, "e1", "7"));
        database.getReference(vouchers).push().setValue(redeemed);
        database.getReference(vouchers).push().setValue(new SBVoucher(1L, "e3", "9"));
        SBNotification.showInboxStyleNotification(app);
        // The inbox notification is built from database reads whose results arrive on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        Notification inbox = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7843912);
        assertEquals("You have 1 vouchers waiting to be redeemed.", inbox.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("1 Vouchers", inbox.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(1, lines.length);
        assertEquals("Coffee", lines[0].toString());
    }

    @Test
    public void foregroundServiceStartsAndStops() {
        TestHost.setUp();
        ServiceController<SBForegroundService> controller = Robolectric.buildService(SBForegroundService.class,
                new Intent(SBConstants.ACTION.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
        SBForegroundService service = controller.get();
        assertEquals("Sonicboom Receiver", title(shadowOf(service).getLastForegroundNotification()));
        // The service is expected to go to the foreground with id 101, titled "Sonicboom
        // Receiver".
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        controller.withIntent(new Intent(SBConstants.ACTION.STOPFOREGROUND_ACTION)).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The stop action should take the service out of the foreground and make it stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Notification find(List<Notification> notifications, String title) {
        for (Notification notification : notifications) {
            if (title.equals(title(notification))) {
                return notification;
            }
        }
        return null;
    }

    // ---- auto restart, geofencing, SBFirebaseJobService

    @Test
    public void keepAliveWorkerRestartsListening() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestHost.setUp();
        SBAPIReceiverService service = listen(activity);
        WorkManager workManager = WorkManager.getInstance(activity);
        String tag = "com.lordevia.api.receiver.SBKeepAliveWorker";
        // Nothing tagged with the keep-alive worker's class name may exist before auto restart is
        // switched on.
        assertTrue(workManager.getWorkInfosByTag(tag).get().isEmpty());

        service.setAutoRestart(true, activity);
        // checkAutoRestart should start listening again, so the listener reports a second refusal
        // just like the first one from listen().
        service.checkAutoRestart(activity);
        assertTrue(TestHost.waitFor(() -> got.size() == 2, 10000));
        assertEquals(List.of("false 0 -2", "false 0 -2"), got);
        List<WorkInfo> work = workManager.getWorkInfosByTag(tag).get();
        assertEquals(1, work.size());
        // Auto restart is expected to leave exactly one keep-alive work item, enqueued and not yet
        // run.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // Both job callbacks are expected to return false for any job parameters.
        assertFalse(new SBFirebaseJobService().onStartJob(() -> "job"));
        assertFalse(new SBFirebaseJobService().onStopJob(() -> "job"));
    }

    @Test
    public void geofencingStartsTheServiceOnEnteringTheRadiusAndStopsItOnLeaving() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = TestHost.setUp();
        // 500 m around 52.37 N 4.89 E: 52.3727 N is some 300 m away, 52.4 N some 3 km
        FirebaseRemoteConfig.serverValues.put("geofencing", "true");
        FirebaseRemoteConfig.serverValues.put("geofence_latitude", "52.37");
        FirebaseRemoteConfig.serverValues.put("geofence_longitude", "4.89");
        FirebaseRemoteConfig.serverValues.put("geofence_radius", "500");
        listen(activity);
        // With geofencing on, listening starts no service until a location fix falls inside the
        // fence.
        assertNull(shadowOf(app).getNextStartedService());
        simulateLocation(app, 52.4);
        assertNull(shadowOf(app).getNextStartedService());
        // Two fixes inside the fence should produce exactly one start command, as the next null
        // check confirms.
        simulateLocation(app, 52.3727);
        simulateLocation(app, 52.3726);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // The takeover receiver is expected to be registered once the device is inside the fence.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(SBConstants.ACTION_TAKEOVER)));

        // The engine's key check always refuses: the test itself lets the START command through.
        SBAPIReceiverService.validKey = true;
        // The service has to run the start command, so that a later exit from the fence has a
        // running service to stop.
        Robolectric.buildService(SBAPIReceiverService.class, start).create().startCommand(0, 1);
        simulateLocation(app, 52.4);
        // Leaving the fence should stop the receiver service and unregister the takeover receiver.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(SBAPIReceiverService.class.getName(), stop.getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SBConstants.ACTION_TAKEOVER)));
    }

    /** Starts listening; waits for the engine's key check to refuse. */
    private SBAPIReceiverService listen(Activity activity) throws Exception {
        SBAPIReceiverService service = new SBAPIReceiverService(activity);
        // Each report is stored as "success packageId type"; with the key check refusing, the
        // tests expect "false 0 -2".
        service.setServiceListener((success, packageId, type) -> got.add(success + " " + packageId + " " + type));
        service.startListening(activity);
        // Returns only after the first report, so that tests count further reports from one.
        assertTrue(TestHost.waitFor(() -> got.size() == 1, 10000));
        return service;
    }

    /** A GPS fix 10 s after the last (the update interval geofencing asks for). */
    private static void simulateLocation(Application app, double latitude) {
        // Advances the clock first, so each fix comes a full update interval after the previous
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(4.89);
        // Wall-clock time and elapsed-realtime are both taken from the current, shadowed clocks,
        // so the fix is stamped as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Location callbacks are posted to the main looper, so the fix is handled only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
