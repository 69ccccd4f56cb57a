/*
 * Robolectric tests that run each SBSenderHelper play call through the sender, check the framed
 * bytes it writes, then feed those bytes to an SBReceiver and compare what its listener reports.
 * helper() builds the sender side against local backend and NTP servers and comes first in every
 * test that plays. listen() starts a receiver whose results land in heard as strings of ten
 * fields, and tearDown stops whatever a test started. The byte queue air links both sides: play()
 * drains the AudioTrack output from it, and a test adds frames to it for the receiver.
 */
package com.lordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.receiver.SBReceiver;
import com.lordevia.api.sender.SBSenderHelper;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;
import com.lordevia.wrapper.otp.SntpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BackendServer;
import standin.NtpServer;

/** The sound path both ways: SBSenderHelper's plays to the AudioTrack, the AudioRecord to SBReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AudioPathTest {
    /**
     * Raised by the helper's onStartPlay and onStopPlay, and shared by every play() call within
     * one test.
     */
    private final AtomicInteger starts = new AtomicInteger(), ends = new AtomicInteger();
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private Application app;
    private LinkedBlockingQueue<byte[]> air;
    private BackendServer server;
    private NtpServer ntp;
    private SBReceiver receiver;

    @After
    public void tearDown() {
        // Each field stays null in tests that never build it, hence the checks.
        if (receiver != null) receiver.stop();
        if (server != null) server.stop();
        if (ntp != null) ntp.stop();
    }

    /** A helper as SBAPISender.onConfigLoaded builds it, its list download going to the stand-ins. */
    private SBSenderHelper helper() throws Exception {
        app = TestHost.setUp();
        air = TestHost.loopAudio();
        final SBRemoteConfig[] loaded = new SBRemoteConfig[1];
        new SBRemoteConfig(new SBRemoteConfig.ConfigListener() {
            @Override public void onConfigLoaded(SBRemoteConfig c) { loaded[0] = c; }
            @Override public void onConfigChanged(SBRemoteConfig c) { }
        }).init(app);
        // init reports from the fetch's completion callback, so the test polls up to 5 s for it.
        assertTrue(TestHost.waitFor(() -> loaded[0] != null, 5000));
        SBSenderHelper helper = new SBSenderHelper(app, new SBSenderHelper.SBAPISenderCallBack() {
            @Override public void onStartPlay() { starts.incrementAndGet(); }
            @Override public void onStopPlay() { ends.incrementAndGet(); }
            @Override public void onAuthorised(Boolean status, String messageId, String otp) { }
            @Override public void getDataSender(List<SenderItem> items) { }
        }, loaded[0]);
        // The base URL and the NTP host and port are static fields, set here before Init() runs so
        // that what it sends goes to the local servers.
        server = BackendServer.start(TestHost.DATA);
        SBSenderHelper.mBaseUrl = server.getBaseUrl();
        ntp = new NtpServer().start();
        SntpClient.host = "127.0.0.1";
        SntpClient.port = ntp.getPort();
        helper.Init();
        return helper;
    }

    /** Runs one play call until its end is reported; returns what it wrote to the AudioTrack. */
    private byte[] play(Runnable call) throws Exception {
        int before = ends.get();
        call.run();
        // Waits up to 10 s for one more end; equal start and end counts show that each started
        // play also ended.
        assertTrue(TestHost.waitFor(() -> ends.get() > before, 10000));
        assertEquals(ends.get(), starts.get());
        List<byte[]> written = new ArrayList<>();
        // drainTo empties the queue, so each call returns only its own bytes, joined into one
        // array.
        air.drainTo(written);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : written) out.write(b);
        return out.toByteArray();
    }

    private SBReceiver listen(int validBands) {
        receiver = new SBReceiver();
        receiver.init(app);
        // The company argument is left out, so each string lists multiplier, number, band, type,
        // partner, negative flag, part, total, message and validation, in that order.
        receiver.setListener((company, multiplier, number, band, type, partner, negative, part, total, message, validation) ->
                heard.add(Arrays.asList(multiplier, number, band, type, partner, negative, part, total, message, validation).toString()));
        receiver.setValidBandId(validBands);
        // start returns while recording and recognition keep running on threads of their own,
        // which the thread test finds.
        receiver.start("c", "app", 6);
        return receiver;
    }

    @Test
    public void everyPlayCallWritesOneFrameAndReportsStartAndEnd() throws Exception {
        SBSenderHelper h = helper();
        int[] hi = {'H', 'I'};
        List<Runnable> calls = Arrays.asList(
                () -> h.Play("c", "app", 3, 5, 2, -42, 1, 2, 2),
                () -> h.Play("c", "app", "HELLO", "V1", 1),
                () -> h.Play("c", "app", 9, "V123", "1", "2", "3", 1),
                () -> h.playText("c", "app", 15, 5, hi, 2, 1, 1, 1),
                () -> h.playMixed("c", "app", 18, 5, hi, 2, 7, 1),
                () -> h.playWithExpiration("c", "app", 3, 5, 0, 4, 31, 12, 2099, 1));
        for (int i = 0; i < calls.size(); i++) {
            byte[] frame = play(calls.get(i));
            assertEquals(i + 1, starts.get());
            assertEquals("SBF1", new String(frame, 0, 4));
            // Frame layout checked: four header bytes, then a little-endian 16-bit length L, and a
            // total size of 7 + L, which leaves one byte after the L payload bytes; for example L
            // = 20 needs 27 bytes.
            assertEquals(frame.length, 7 + (ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getShort(4) & 0xffff));
        }
    }

    @Test
    public void receiverHearsFrameAfterFrameWhatWasSentAndStopEndsItsThreads() throws Exception {
        SBSenderHelper h = helper();
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        listen(7);
        play(() -> h.Play("c", "app", 3, 5, 2, -42, 1, 2, 2));
        // Multiplier 2, number -42 and band 2 come back as number 42 with negative flag 1, message
        // 42 and app in the last field; validBands 7 admits bands 1, 2 and 4, all used in this
        // test.
        assertEquals("[2, 42, 2, 3, 5, 1, 1, 2, 42, app]", heard.poll(5, TimeUnit.SECONDS));
        play(() -> h.playText("c", "app", 15, 6, new int[]{'H', 'I'}, 2, 2, 3, 4));
        assertEquals("[0, 0, 4, 15, 6, 0, 2, 3, HI, app]", heard.poll(5, TimeUnit.SECONDS));
        play(() -> h.Play("c", "app", 9, "V123", "1", "2", "3", 1));
        // The validation call's three strings come back joined as 1;2;3, with V123 in the last
        // field, type 9 and band 1.
        assertEquals("[0, 0, 1, 9, 0, 0, 1, 1, 1;2;3, V123]", heard.poll(5, TimeUnit.SECONDS));

        List<Thread> loops = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            // Keeps only threads created since just before listen() whose stack is inside
            // SBRecord.start or SBVoiceRecognition.start.
            if (!old.contains(t) && Arrays.toString(stack).matches(".*wrapper\\.SB(Record|VoiceRecognition)\\.start\\(.*")) loops.add(t);
        });
        assertEquals(2, loops.size());
        Thread stopper = new Thread(receiver::stop);
        stopper.start();
        stopper.join(5000);
        // stop() runs on a separate thread given 5 s, so a hanging stop fails the test instead of
        // blocking it; both loop threads must then have ended.
        for (Thread t : loops) assertFalse(t.isAlive());
    }

    @Test
    public void receiverAnswersRadiusAndDistanceFromTheEngine() {
        TestHost.setUp();
        SBReceiver r = new SBReceiver();
        // 0.001 degree of longitude on the equator is about 111 m.
        assertTrue(r.isWithinRadius(0f, 0f, 0f, 0.001f, 120f));
        assertFalse(r.isWithinRadius(0f, 0f, 0f, 0.001f, 100f));
        // Free-space path loss solved for distance: with level -60 and frequency 2400, (27.55 -
        // 67.60 + 60) / 20 ≈ 0.997, so about 9.94.
        assertEquals(Math.pow(10, (27.55 - 20 * Math.log10(2400) + 60) / 20), r.distanceFromAP(-60f, 2400f), 0.01);
    }

    @Test
    public void receiverDropsBadForeignAndExpiredFramesAndJoinsSplitOnes() throws Exception {
        SBSenderHelper h = helper();
        byte[] good = play(() -> h.Play("c", "app", 3, 5, 0, 1, 1, 1, 1));
        // The same message as good but on band 2, so listen(1) must drop it.
        byte[] otherBand = play(() -> h.Play("c", "app", 3, 5, 0, 2, 1, 1, 2));
        // Dated 1, 1, 2000 as day, month and year, which is past; the next call, dated 31, 12,
        // 2099, carries multiplier 7 and number 4.
        byte[] expired = play(() -> h.playWithExpiration("c", "app", 3, 5, 0, 3, 1, 1, 2000, 1));
        byte[] current = play(() -> h.playWithExpiration("c", "app", 3, 5, 7, 4, 31, 12, 2099, 1));
        listen(1);
        byte[] badSum = good.clone();
        // Changing only the last byte must be enough for the receiver to reject the otherwise
        // intact good frame.
        badSum[badSum.length - 1]++;
        air.addAll(Arrays.asList(badSum, otherBand, expired, current,
                Arrays.copyOfRange(good, 0, 20), Arrays.copyOfRange(good, 20, good.length)));
        // Of the six inputs only current and the rejoined good are heard, in that order; the
        // altered, other-band and expired frames yield nothing.
        assertEquals("[7, 4, 1, 3, 5, 0, 1, 1, 4, app]", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("[0, 1, 1, 3, 5, 0, 1, 1, 1, app]", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void initWithoutRecordingReportsTheRefusalToTheService() {
        Application app = TestHost.setUp();
        List<String> answers = new ArrayList<>();
        new SBAPIReceiverService(app).setServiceListener((success, packageId, type) -> answers.add(success + " " + packageId + " " + type));
        new SBReceiver().initWithoutRecording(app, "test-api-key", "test-app");
        // With the key test-api-key, the service listener gets exactly one report: success false,
        // package id 0 and type -2.
        assertEquals(Arrays.asList("false 0 -2"), answers);
    }
}
