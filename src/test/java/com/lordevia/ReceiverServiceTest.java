/*
 * Drives SBAPIReceiverService through real audio: a sender plays frames into an in-memory queue
 * that the receiver's recording reads. listen() calls startListening, catches the start intent it
 * sends, and builds the service with that intent. hear() then plays one frame and waits both for
 * the receiver's flag-0 broadcast and for the sender to finish, so frames never overlap. Remote
 * config values and database entries are written before frames are heard. Results are read from
 * the lists the listeners fill, the broadcasts sent, and the database. Listeners, the debug hook
 * and the listening flags are static, so setUp and tearDown reset them around every test.
 */
package com.lordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lordevia.api.SBUtils;
import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.otp.SntpClient;
import com.sb.sonicboomlibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BackendServer;
import standin.NtpServer;

/** The listening service: start behind the key check, what it hears, online messages, stop. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    // The test app's SonicboomApiKey and SonicboomAppId; a frame's validation code is the app id.
    private static final String KEY = "test-api-key";
    private static final String APP = "test-app";

    /**
     * Listeners run on recording or worker threads while the test thread reads, hence the
     * copy-on-write lists.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * Records only the type argument of each frame the debug hook sees, in the order they were
     * heard.
     */
    private final List<Integer> frames = new CopyOnWriteArrayList<>();
    /**
     * Counts onSendFinish calls; hear() and assertDeaf wait for it to grow past a saved value.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private Application app;
    private Activity activity;
    /**
     * The queue holds audio that has been played but not yet recorded; assertDeaf checks that a
     * sent frame stays in it.
     */
    private LinkedBlockingQueue<byte[]> air;
    private SBAPIReceiverService receiver;
    private ServiceController<SBAPIReceiverService> controller;
    private SBAPISender sender;
    private BackendServer backend;
    private NtpServer ntp;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        air = TestHost.loopAudio();
        SBAPIReceiverService.isListening = false; // static, and stopping never clears it
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        receiver = new SBAPIReceiverService((SBAPIReceiverService.NumericMessageListener) n -> got.add("num " + n), activity);
        // The debug hook has eleven parameters, and the test keeps only the type; it is installed
        // before any frame is heard.
        SBAPIReceiverService.setSbapiDebug((c, m, n, band, type, partner, neg, part, total, msg, v) -> frames.add(type));
    }

    @After
    public void tearDown() {
        // Recording threads left running would read the next test's air.
        if (SBAPIReceiverService.isRunning) {
            receiver.stopListening(activity);
        }
        if (backend != null) {
            backend.stop();
        }
        if (ntp != null) {
            ntp.stop();
            SntpClient.host = "pool.ntp.org";
            SntpClient.port = 123;
        }
        // Static listeners are cleared so that no listener from this test records frames heard in
        // a later one.
        receiver.setServiceListener(null);
        receiver.setDownloadFullResImage(false);
        SBAPIReceiverService.setNumericMessageListener(null);
        SBAPIReceiverService.setMixedMessageListener(null);
        SBAPIReceiverService.setTextMessageListener(null);
        SBAPIReceiverService.setAuthListener(null);
        SBAPIReceiverService.setMessageListener(null);
        SBAPIReceiverService.setImageListener(null);
        SBAPIReceiverService.setSbapiDebug(null);
    }

    @Test
    public void startListeningLoadsConfigAndStopsWhenTheKeyCheckRefuses() throws Exception {
        List<String> started = new ArrayList<>();
        receiver.setServiceListener((ok, packageId, type) -> started.add(ok + " " + packageId + " " + type));
        receiver.startListening(activity);
        assertTrue(TestHost.waitFor(() -> !started.isEmpty(), 5000));
        // The expected report is "false 0 -2"; remote config is loaded by then, and validKey stays
        // false.
        assertEquals(List.of("false 0 -2"), started);
        assertNotNull(SBAPIReceiverService.remoteConfig);
        assertFalse(SBAPIReceiverService.validKey);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        SBAPIReceiverService service = Robolectric.buildService(SBAPIReceiverService.class, start).create().startCommand(0, 1).get();
        // Two seconds of looper time let the service run its key check and stop itself, clearing
        // both static flags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(SBAPIReceiverService.isRunning);
        assertFalse(SBAPIReceiverService.isListening);
    }

    @Test
    public void startCommandHearsEveryKindOfFrame() throws Exception {
        SBAPIReceiverService.setMixedMessageListener((n, text) -> got.add("mixed " + n + " " + text));
        SBAPIReceiverService.setTextMessageListener(text -> got.add("text " + text));
        SBAPIReceiverService.setAuthListener(code -> got.add("auth " + code));
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The test's handler records "crash" with the exception message, so any handler the
        // service installs must still pass the exception on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> got.add("crash " + e.getMessage()));
        try {
            listen();
            // Throws through whatever default handler is installed after listen(); the one
            // expected entry is "crash null", because IllegalStateException has no message.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of("crash null"), got);
        got.clear();
        SBAPIReceiverService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        // On start the service broadcasts a takeover whose origin is this app's package, and the
        // app user is signed in to Firebase.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.lordevia.takeover".equals(i.getAction())
                && app.getPackageName().equals(i.getStringExtra("origin"))));
        assertNotNull(FirebaseAuth.getInstance(FirebaseApp.getInstance(app.getString(R.string.e))).getCurrentUser());
        assertTrue(SBAPIReceiverService.isRunning);

        sender();
        // 5,000,000,000 lies outside the int range, so receiving it as "num 5000000000" shows the
        // number survives as a long.
        hear(() -> sender.sendNumericMessage(5_000_000_000L));
        hear(() -> sender.sendMixedMessage("ab", 7));
        hear(() -> sender.sendTextMessage("hello"));
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 18, 1, 0, 1234, 1, 1, 1));
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, "sonicboom - hi", "v", 1));
        // Letters arrive upper-cased ("ab" becomes AB, hello becomes HELLO) and the auth code 1234
        // is padded to six digits, 001234. The fifth frame reaches no listener.
        assertEquals(List.of("num 5000000000", "mixed 7 AB", "text HELLO", "auth 001234"), got);
        assertEquals(List.of(22, 9, 15, 18, 0), frames);
        // The text-string frame is expected to be broadcast with flag 1 and its text in
        // rcvmessage.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.lordevia.textmessage".equals(i.getAction())
                && i.getIntExtra("flagmessage", 0) == 1 && "sonicboom - hi".equals(i.getStringExtra("rcvmessage"))));
    }

    @Test
    public void onlineMessageComesFromTheDatabaseWithItsFullImage() throws Exception {
        backend = BackendServer.start(TestHost.DATA);
        String url = backend.getBaseUrl() + "/files/promo.png";
        SBAPIReceiverService.setMessageListener((s, l, u, image, action) ->
                got.add(s + " " + l + " " + u + " " + image.getWidth() + " " + action));
        SBAPIReceiverService.setImageListener((s, l, image, action) -> got.add("image " + s + " " + image.getWidth() + " " + action));
        receiver.setDownloadFullResImage(true);
        listen();
        sender();
        // The entry is stored under the id decodeMessage returns, so the listeners should see "m"
        // plus that id as the short message.
        message(SBUtils.decodeMessage(7, 1, 0), url);
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 20, 1, 1, 7, 1, 1, 1));
        assertTrue(TestHost.waitFor(() -> got.size() == 2, 10000));
        // Width 48 is the backend's promo.png, fetched from the image URL because full-resolution
        // download is switched on.
        assertEquals(List.of("m2147483654 full " + url + " 48 https://shop.example", "image m2147483654 48 https://shop.example"), got);
    }

    @Test
    public void stopListeningStopsRecordingAndUnregisters() throws Exception {
        listen();
        sender();
        // The takeover receiver must be registered before stopping, or the assertion below would
        // prove nothing.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.lordevia.takeover")));
        receiver.stopListening(activity);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.lordevia.takeover")));
        // stopListening stops the service with the stop action rather than stopping it directly.
        assertEquals(SBAPIReceiverService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStoppedService().getAction());
        assertDeaf();
    }

    @Test
    public void tappingTheNotificationStopsRecordingAndUnregisters() throws Exception {
        listen();
        sender();
        // Tapping the foreground notification sends this broadcast, which should also stop
        // recording.
        app.sendBroadcast(new Intent("com.lordevia.ACTION_FOREGROUND_CLICKED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.lordevia.takeover")));
        assertDeaf();
    }

    @Test
    public void stopCommandStopsRecordingAndUnregisters() throws Exception {
        listen();
        sender();
        controller.withIntent(new Intent(activity, SBAPIReceiverService.class)
                .setAction(SBAPIReceiverService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.lordevia.takeover")));
        // The stop command makes the service stop itself, and the static flag and instance are
        // cleared.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(SBAPIReceiverService.isRunning);
        assertNull(SBAPIReceiverService.instance);
        assertDeaf();
    }

    @Test
    public void deniedPermissionReportsAndDoesNotRecord() throws Exception {
        List<String> started = new ArrayList<>();
        receiver.setServiceListener((ok, packageId, type) -> started.add(ok + " " + packageId + " " + type));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Recording never starts with the permission denied, so listen does not wait for
        // isListening.
        listen(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second report, "false -4 -3", comes from the denied permission and follows the
        // key-check refusal.
        assertEquals(List.of("false 0 -2", "false -4 -3"), started);
        assertFalse(SBAPIReceiverService.isListening);
    }

    @Test
    public void numbersRoundTripAndOtherPartnersOrTypesReachNoListener() throws Exception {
        SBAPIReceiverService.setTextMessageListener(text -> got.add("text " + text));
        listen();
        sender();
        hear(() -> sender.sendNumericMessage(-5_000_000_000L));
        // Each of the last three frames changes one argument from a frame that would be delivered;
        // the debug hook sees all four, but only the first reaches a listener.
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 22, 2, 0, 5, 1, 1, 1));
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 23, 1, 0, 5, 1, 1, 1));
        hear(() -> SBSenderHelper.instance.playText(KEY, APP, 15, 2, SBAPISender.stringToInts("ab"), 2, 1, 1, 1));
        assertEquals(List.of(22, 22, 23, 15), frames);
        assertEquals(List.of("num -5000000000"), got);
    }

    @Test
    public void notifiedMessageCountsOnceStoresAVoucherAndSkipsARepeat() throws Exception {
        // With this flag on, a message heard again too soon is not reported, and each receipt
        // counts against the newest send event.
        FirebaseRemoteConfig.serverValues.put("notify_message_received", "true");
        SBAPIReceiverService.setMessageListener((s, l, u, image, action) -> got.add(s));
        listen();
        sender();
        message(21, "");
        db("/sb_send_event/Sonicboom/old").setValue(Map.of("sender_code", APP, "timestamp", 1, "receive_count", 0));
        // Two send events for this app: the one with the later timestamp, "new" (3 received),
        // should take the count, and "old" should stay at 0.
        db("/sb_send_event/Sonicboom/new").setValue(Map.of("sender_code", APP, "timestamp", 2, "receive_count", 3));
        String vouchers = "/sb_user_data/" + APP + "/" + new SBDeviceUuidFactory(app).getDeviceUuid() + "/received_vouchers";

        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 20, 1, 0, 21, 1, 1, 1));
        assertEquals(List.of("m21"), got);
        assertEquals(4, ((Number) read("/sb_send_event/Sonicboom/new").get("receive_count")).intValue());
        assertEquals(0, ((Number) read("/sb_send_event/Sonicboom/old").get("receive_count")).intValue());
        Map<String, Map<String, Object>> stored = read(vouchers);
        assertEquals(1, stored.size());
        String key = stored.keySet().iterator().next();
        assertEquals("21", stored.get(key).get("messageId"));
        // The stored voucher names message 21 and send event "new", matching the event whose count
        // rose.
        assertEquals("new", stored.get(key).get("sendEventId"));

        // A repeat within the notification interval is not reported.
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 20, 1, 0, 21, 1, 1, 1));
        assertEquals(List.of("m21"), got);

        // One received long ago is reported again, but not counted again.
        db(vouchers + "/" + key + "/receiveDate").setValue(0);
        hear(() -> SBSenderHelper.instance.Play(KEY, APP, 20, 1, 0, 21, 1, 1, 1));
        assertEquals(List.of("m21", "m21"), got);
        // Reporting again updates the receive date of the existing voucher; it adds no voucher and
        // leaves the count at 4.
        assertEquals(4, ((Number) read("/sb_send_event/Sonicboom/new").get("receive_count")).intValue());
        assertEquals(1, read(vouchers).size());
        assertTrue(((Number) read(vouchers + "/" + key).get("receiveDate")).longValue() > 0);
    }

    @Test
    public void constraintRulesStopDeliveryAtTheirMaximum() throws Exception {
        // With constraint checks on, each message's rule under /sb_message_rules decides whether
        // it is delivered.
        FirebaseRemoteConfig.serverValues.put("validate_constraint", "true");
        SBAPIReceiverService.setMessageListener((s, l, u, image, action) -> got.add(s));
        listen();
        sender();
        message(31, "");
        message(32, "");
        db("/sb_send_event/Sonicboom/e").setValue(Map.of("sender_code", APP, "timestamp", 1, "receive_count", 0));
        db("/sb_message_rules/" + APP + "/31").setValue(Map.of("rule_type", "1", "value", "1"));
        // Rule "4" with "0,1" is expected to become "1,1" after one delivery, after which message
        // 32 is not delivered.
        db("/sb_message_rules/" + APP + "/32").setValue(Map.of("rule_type", "4", "value", "0,1"));
        for (int id : new int[]{31, 31, 32, 32}) {
            hear(() -> SBSenderHelper.instance.Play(KEY, APP, 20, 1, 0, id, 1, 1, 1));
        }
        // Each message is heard twice, and only its first hearing is delivered; the send event
        // counts those two deliveries.
        assertEquals(List.of("m31", "m32"), got);
        assertEquals("1,1", read("/sb_message_rules/" + APP + "/32").get("value"));
        assertEquals(2, ((Number) read("/sb_send_event/Sonicboom/e").get("receive_count")).intValue());
    }

    private void listen() throws Exception {
        listen(true);
    }

    /** Starts listening as an app does (the key check refuses), then sends the START command behind the check. */
    private void listen(boolean waitForRecording) throws Exception {
        receiver.startListening(activity);
        // startListening reaches the start intent asynchronously, so the test polls for up to 5 s.
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        // The engine's key check always refuses; the test itself steps behind it.
        SBAPIReceiverService.validKey = true;
        // Builds the service from the very intent startListening sent and runs its start command
        // with start id 1.
        controller = Robolectric.buildService(SBAPIReceiverService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        if (waitForRecording) {
            assertTrue(TestHost.waitFor(() -> SBAPIReceiverService.isListening, 5000));
        }
    }

    /** A sender as an app makes one; its message-list request takes the time from the NTP stand-in. */
    private void sender() throws Exception {
        // A new NTP server starts for each sender; tearDown stops it and puts the default SNTP
        // address back.
        ntp = new NtpServer().start();
        SntpClient.host = "127.0.0.1";
        SntpClient.port = ntp.getPort();
        AtomicInteger ready = new AtomicInteger();
        sender = new SBAPISender(activity, new SBAPISender.SenderCallback() {
            @Override
            public void onSendStart() {
            }

            @Override
            public void onSendFinish() {
                finished.incrementAndGet();
            }

            @Override
            public void onSendReady(boolean isReady) {
                ready.incrementAndGet();
            }
        }, null);
        sender.initSender(activity);
        // Sending before the ready callback arrives could play frames to a sender that is not
        // ready.
        assertTrue(TestHost.waitFor(() -> ready.get() > 0, 5000));
    }

    /** Plays one frame and waits until the receiver has handled it. */
    private void hear(Runnable play) throws Exception {
        // Both counters are read before playing, so only this frame's broadcast and finish can
        // satisfy the waits.
        long before = handled();
        int sent = finished.get();
        play.run();
        assertTrue(TestHost.waitFor(() -> handled() > before, 5000));
        SBSenderHelper.instance.Stop(); // cuts the sender's pause after the frame
        // The next frame must not start while this one is still playing, so the test waits for the
        // finish callback.
        assertTrue(TestHost.waitFor(() -> finished.get() > sent, 5000));
        // Runs callbacks the frame posted to the main looper before the caller checks the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frames the receiver has handled: each one broadcasts its text with flag 0. */
    private long handled() {
        // The default of -1 keeps broadcasts without a flagmessage extra out of the count.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.lordevia.textmessage".equals(i.getAction())
                && i.getIntExtra("flagmessage", -1) == 0).count();
    }

    /** A frame sent now stays in the air: nothing records any more. */
    private void assertDeaf() throws Exception {
        long before = handled();
        int sent = finished.get();
        sender.sendNumericMessage(1);
        // Waiting until audio is in the queue shows the frame was played before the sender is
        // stopped.
        assertTrue(TestHost.waitFor(() -> !air.isEmpty(), 5000));
        SBSenderHelper.instance.Stop();
        assertTrue(TestHost.waitFor(() -> finished.get() > sent, 5000));
        // Polling a condition that never holds just waits 300 ms, giving any recording left
        // running time to drain the queue.
        TestHost.waitFor(() -> false, 300);
        assertFalse(air.isEmpty());
        assertEquals(before, handled());
    }

    private void message(long id, String imageUrl) throws Exception {
        // The image is stored as base64 text and read from the test resources relative to the
        // working directory.
        String image = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/test/resources/standin/promo.png")));
        db("/sb_message_temp/Sonicboom/" + id).setValue(Map.of("short_message", "m" + id, "full_message", "full",
                "image_url", imageUrl, "action_url", "https://shop.example", "image", image));
    }

    private static DatabaseReference db(String path) {
        return SBAPIReceiverService.firebaseDatabase.getReference(path);
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> read(String path) {
        List<Map<String, T>> out = new ArrayList<>();
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The unchecked cast lets the same helper return maps of messages, counts or
                // vouchers.
                out.add(snapshot.getValue(Map.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value callback arrives on the main looper; if it has not run after this idle,
        // get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return out.get(0);
    }
}
