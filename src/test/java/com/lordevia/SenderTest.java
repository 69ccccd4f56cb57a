/*
 * Tests the sender side by acting as the callback for SBAPISender, SBAPIAuthSender and
 * SBSenderHelper, turning most callbacks into strings in the shared events list. Each test drives
 * a library call, then uses await to take the matching event while TestHost.waitFor runs the main
 * looper. Audio written by any AudioTrack collects in the air queue, and played() joins it, finds
 * the frame marker and decodes the header fields and message text. Before each test a local NTP
 * server and a local back end start, SntpClient is pointed at the first, and helper() points the
 * message-list URL at the second; both servers stop after each test.
 */
package com.lordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lordevia.api.sender.SBAPIAuthSender;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.core.VoiceEncoder;
import com.lordevia.wrapper.SBObjectMessage;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SBSenderResponse;
import com.lordevia.wrapper.SBVersion;
import com.lordevia.wrapper.SenderItem;
import com.lordevia.wrapper.otp.OtpHelper;
import com.lordevia.wrapper.otp.SntpClient;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.spec.SecretKeySpec;

import standin.BackendServer;
import standin.NtpServer;

/** The sender side: remote config, plays, one-time codes, the message list, authorisation. */
@RunWith(RobolectricTestRunner.class)
public class SenderTest implements SBAPISender.SenderCallback, SBAPIAuthSender.AuthCallback,
        SBSenderHelper.SBAPISenderCallBack {
    /**
     * CopyOnWriteArrayList lets await stream over the events while callbacks add to them, with no
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by the item lambda given to SBAPISender; volatile so waitFor's polling sees the write;
     * null means no list has arrived yet.
     */
    private volatile List<SenderItem> list;
    private Application app;
    /**
     * Holds the bytes each AudioTrack write produced, in order; played() drains it.
     */
    private LinkedBlockingQueue<byte[]> air;
    private NtpServer ntp;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        air = TestHost.loopAudio();
        ntp = new NtpServer().start();
        // SntpClient keeps its host and port in static fields, so every setUp points them at this
        // test's own NTP server.
        SntpClient.host = "127.0.0.1";
        SntpClient.port = ntp.getPort();
        // Serves the data file; helper() later points SBSenderHelper.mBaseUrl at it.
        backend = BackendServer.start(TestHost.DATA);
    }

    @After
    public void tearDown() {
        ntp.stop();
        backend.stop();
    }

    @Test
    public void initSenderLoadsConfigAndHelperDownloadsMessageList() throws Exception {
        SBAPISender sender = new SBAPISender(app, this, items -> list = items);
        sender.initSender(app);
        await("ready true");
        // Init downloads the message list from the back end and hands it to the lambda above,
        // which sets list.
        helper(sender).Init();
        assertTrue(TestHost.waitFor(() -> list != null, 10000));
        assertEquals("shop=3", list.get(0).getMessageExtra());
        SBSenderResponse response = new SBSenderResponse();
        response.setItemList(list);
        List<SBObjectMessage> messages = response.getListSBMessage();
        assertEquals(2, messages.size());
        // The second message carries key 8, value "Free cake" and position 1.
        assertEquals(Integer.valueOf(8), messages.get(1).key);
        assertEquals("Free cake", messages.get(1).value);
        assertEquals(1, messages.get(1).position);
    }

    @Test
    public void sendsPlayWithConfigValues() throws Exception {
        // Put before initSender so the config it loads carries send type 21 and partner 4.
        FirebaseRemoteConfig.serverValues.put("send_type", "21");
        FirebaseRemoteConfig.serverValues.put("partner_id", "4");
        SBAPISender sender = new SBAPISender(app, this, null);
        sender.initSender(app);
        await("ready true");
        sender.sendNumericMessage(12345);
        assertEquals("type 21 partner 4 multiplier 0 number 12345 negative 0 12345", played());
        sender.sendNumericMessage(-5_000_000_000L); // negative and past Integer.MAX_VALUE
        // The magnitude is split into multiples of Integer.MAX_VALUE and a rest: 5,000,000,000 = 2
        // × 2,147,483,647 + 705,032,706, so multiplier is 2, number is 705032706 and the negative
        // flag is 1.
        assertEquals("type 21 partner 4 multiplier 2 number 705032706 negative 1 705032706", played());
        sender.sendTextMessage("HeLLo12345");
        // Text goes out lower-cased as type 15 with number 0, whatever send type the config holds.
        assertEquals("type 15 partner 4 multiplier 0 number 0 negative 0 hello12345", played());
        sender.sendMixedMessage("AbC", 42);
        assertEquals("type 9 partner 4 multiplier 0 number 42 negative 0 abc", played());
    }

    @Test
    public void authSenderPlaysItsOneTimeCodeAsType18() throws Exception {
        SBAPIAuthSender sender = new SBAPIAuthSender(app, this);
        sender.initAuthSender(app);
        await("ready true");
        sender.sendAuthKey("secret");
        // The event reads "otp 123456"; substring(4) drops the "otp " prefix.
        String otp = await("otp ").substring(4);
        assertTrue(otp, otp.matches("\\d{6}"));
        int number = Integer.parseInt(otp);
        // The number is compared after parseInt, so a code with leading zeros is expected without
        // them in the frame.
        assertEquals("type 18 partner 1 multiplier 0 number " + number + " negative 0 " + number, played());
    }

    @Test
    public void authenticationTaskAuthorisesListedMessagesOnly() throws Exception {
        SBSenderHelper helper = helper(this);
        helper.authenticationTask("1", "USER DEFAULT", "1", "7");
        // Message 7 is authorised along with a six-digit code; message 9 below is refused with
        // null id and code, and so is message 7 once the API key is removed from the app's
        // metadata.
        assertTrue(await("authorised").matches("authorised true 7 \\d{6}"));
        helper.authenticationTask("1", "USER DEFAULT", "1", "9");
        assertEquals("authorised false null null", await("authorised"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("SonicboomApiKey");
        helper.authenticationTask("1", "USER DEFAULT", "1", "7");
        assertEquals("authorised false null null", await("authorised"));
    }

    @Test
    public void otpHelperGivesJavaOtpCodesForNtpMinute() throws Exception {
        // Waits out the last 3 s of each 30 s window, for example from 27.5 s to 30.0 s, so the
        // codes computed here and inside OtpHelper fall in the same 30 s step and the same rounded
        // minute, since minute rounding also flips at 30 s.
        while (System.currentTimeMillis() % 30000 > 27000) { // keep clear of a minute's rounding and a 30 s step
            Thread.sleep(100);
        }
        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
        Key sample = new SecretKeySpec("samplekey".getBytes(), "AES");
        Key key = new SecretKeySpec("test-api-key".getBytes(), "AES");
        // Rounds to the nearest minute: 12:00:29 becomes 12:00:00, and 12:00:31 becomes 12:01:00.
        Date minute = DateUtils.round(new Date(), Calendar.MINUTE);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what main prints; the finally block restores System.out even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            OtpHelper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(String.format("Current password: %06d\nFuture password:  %06d\n",
                totp.generateOneTimePassword(sample, minute),
                totp.generateOneTimePassword(sample, new Date(minute.getTime() + 60000)))));
        // generateOtp matches the code for the rounded minute one minute earlier, padded to six
        // digits.
        assertEquals(String.format("%06d", totp.generateOneTimePassword(key, new Date(minute.getTime() - 60000))),
                OtpHelper.generateOtp("test-api-key"));
        // generateOtpOffline matches the code for the current time, unpadded, because
        // String.valueOf is compared.
        assertEquals(String.valueOf(totp.generateOneTimePassword(key, new Date())),
                OtpHelper.generateOtpOffline("test-api-key"));
    }

    @Test
    public void versionSupportedWhenNotForcedOrListedExactly() {
        assertTrue(new SBVersion("no", "1").isVersionSupported());
        assertTrue(new SBVersion("yes", "1", "21591;21592").isVersionSupported());
        // Capitalised "No" with a space after the semicolon in the list gives unsupported, unlike
        // the two cases above.
        assertFalse(new SBVersion("No", "1", "21591; 21592").isVersionSupported());
    }

    @Test
    public void invalidTextIsNotPlayed() throws Exception {
        SBAPISender sender = new SBAPISender(app, this, null);
        sender.initSender(app);
        await("ready true");
        // None of these five calls is expected to play: eleven letters, "hu", null, eleven letters
        // with a number, and "x" with a number.
        sender.sendTextMessage("abcdefghijk");
        sender.sendTextMessage("hu");
        sender.sendTextMessage(null);
        sender.sendMixedMessage("abcdefghijk", 1);
        sender.sendMixedMessage("x", 1);
        // A second with no start event and nothing written to the air shows none of them reached
        // playback.
        assertFalse(TestHost.waitFor(() -> !events.isEmpty(), 1000));
        assertTrue(air.isEmpty());
    }

    @Test
    public void noApiKeyLoadsNoConfigAndNoHelper() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("SonicboomApiKey");
        // Clears the static singleton so the assertion below shows no helper was built during this
        // test.
        SBSenderHelper.instance = null;
        new SBAPISender(app, this, null).initSender(app);
        new SBAPIAuthSender(app, this).initAuthSender(app);
        assertFalse(TestHost.waitFor(() -> !events.isEmpty(), 1000));
        assertNull(SBSenderHelper.instance);
        SBRemoteConfig.ConfigListener listener = new SBRemoteConfig.ConfigListener() {
            @Override
            public void onConfigLoaded(SBRemoteConfig config) {
                events.add("loaded " + config);
            }

            @Override
            public void onConfigChanged(SBRemoteConfig config) {
            }
        };
        // With no API key, init returns false yet still calls onConfigLoaded, with a null config.
        assertFalse(new SBRemoteConfig(listener).init(app));
        assertEquals(Arrays.asList("loaded null"), events);
    }

    @Test
    public void deniedMicrophonePostsNoList() throws Exception {
        SBAPISender sender = new SBAPISender(app, this, items -> list = items);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        helper(sender).Init();
        // Init reports the denied microphone through a toast listing the missing permission.
        assertEquals("Permission Denied\n[" + Manifest.permission.RECORD_AUDIO + "]", ShadowToast.getTextOfLatestToast());
        assertFalse(TestHost.waitFor(() -> list != null, 2000));
    }

    @Test
    public void microphoneGrantedWhenAskedIsEnoughWithoutStorage() throws Exception {
        SBSenderHelper helper = helper(new SBAPISender(app, this, items -> list = items));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        helper._context = new ContextWrapper(app) {
            private int asked;

            /** The user grants the microphone once asked, and not storage. */
            @Override
            public int checkPermission(String permission, int pid, int uid) {
                // The first check falls through to the denial set above and later checks are
                // granted, which reproduces a user who grants the microphone when asked; storage
                // stays denied, yet the list still arrives.
                if (permission.equals(Manifest.permission.RECORD_AUDIO) && asked++ > 0) {
                    return PackageManager.PERMISSION_GRANTED;
                }
                return super.checkPermission(permission, pid, uid);
            }
        };
        helper.Init();
        assertTrue(TestHost.waitFor(() -> list != null, 10000));
    }

    @Test
    public void readyOnlyWhenEngineReportsBothValuesAtLeastOne() throws Exception {
        new SBAPISender(app, this, null);
        new SBAPIAuthSender(app, this);
        VoiceEncoder encoder = new VoiceEncoder(null);
        // Only (1, 1) below yields readiness; each of these three pairs leaves events empty.
        encoder.onInitSBCallback(0, -2); // the engine's key check refuses
        encoder.onInitSBCallback(1, 0);
        encoder.onInitSBCallback(0, 1);
        assertTrue(events.isEmpty());
        encoder.onInitSBCallback(1, 1);
        // Two events arrive, matching the sender and the auth sender constructed above.
        assertEquals(Arrays.asList("ready true", "ready true"), events);
    }

    /** Loads the config as initSender does and builds the helper on it as onConfigLoaded does, at the back end. */
    private SBSenderHelper helper(SBSenderHelper.SBAPISenderCallBack callback) throws Exception {
        // A one-element array holds the helper so the anonymous listener can set it.
        SBSenderHelper[] helper = new SBSenderHelper[1];
        new SBRemoteConfig(new SBRemoteConfig.ConfigListener() {
            @Override
            public void onConfigLoaded(SBRemoteConfig config) {
                helper[0] = new SBSenderHelper(app, callback, config);
            }

            @Override
            public void onConfigChanged(SBRemoteConfig config) {
            }
        }).init(app);
        // Config loading is asynchronous, so this waits up to 5 s for onConfigLoaded to run.
        assertTrue(TestHost.waitFor(() -> helper[0] != null, 5000));
        // mBaseUrl is static, so the helper's requests go to this test's back end.
        SBSenderHelper.mBaseUrl = backend.getBaseUrl();
        return helper[0];
    }

    /** Waits for the play to start and finish; then the frame it wrote: fields and message. */
    private String played() throws Exception {
        await("start");
        await("finish");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b; (b = air.poll()) != null; ) {
            all.writeBytes(b);
        }
        byte[] bytes = all.toByteArray();
        ByteBuffer frame = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // ISO_8859_1 maps each byte to one char, so the string index of "SBF1" equals its byte
        // offset; adding 6 skips the four marker bytes and two more bytes, reaching the twelve
        // little-endian ints.
        frame.position(new String(bytes, StandardCharsets.ISO_8859_1).indexOf("SBF1") + 6);
        int[] v = new int[12];
        for (int i = 0; i < v.length; i++) {
            v[i] = frame.getInt();
        }
        // A little-endian short gives the message length in bytes, and the message bytes follow
        // it.
        byte[] message = new byte[frame.getShort()];
        frame.get(message);
        // Of the twelve ints, index 4 is type, 5 partner, 1 multiplier, 2 number and 6 the
        // negative flag.
        return String.format("type %d partner %d multiplier %d number %d negative %d %s",
                v[4], v[5], v[1], v[2], v[6], new String(message, StandardCharsets.UTF_8));
    }

    /** Runs the main looper until an event with this beginning comes; takes it. */
    private String await(String prefix) throws Exception {
        assertTrue(prefix, TestHost.waitFor(() -> events.stream().anyMatch(e -> e.startsWith(prefix)), 10000));
        String event = events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        // Removes only that first matching event, so a later await with the same prefix waits for
        // a new one.
        events.remove(event);
        return event;
    }

    @Override
    public void onSendStart() {
        events.add("start");
    }

    @Override
    public void onSendFinish() {
        events.add("finish");
    }

    @Override
    public void onSendReady(boolean isReady) {
        events.add("ready " + isReady);
    }

    @Override
    public void onAuthKeyGenerated(String otp) {
        events.add("otp " + otp);
    }

    @Override
    public void onStartPlay() {
    }

    @Override
    public void onStopPlay() {
    }

    @Override
    public void onAuthorised(Boolean status, String messageId, String otp) {
        // Null id and code print as "null", which the authorisation test matches.
        events.add("authorised " + status + " " + messageId + " " + otp);
    }

    @Override
    public void getDataSender(List<SenderItem> items) {
    }
}
