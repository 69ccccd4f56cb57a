/*
 * Runs the library end to end under Robolectric: a host activity gets its permissions, a
 * WorkManager, and a local NTP server whose address goes into SntpClient's static host and port. A
 * sender is then built and plays a text and a number, and a receiver is started and the main
 * looper runs for three seconds. The sender's finish callback releases a semaphore, so each send
 * waits up to ten seconds before the next one begins. Every AudioTrack write is printed through
 * Robolectric's audio listener.
 */
package com.lordevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.sender.SBAPISender;
import com.lordevia.wrapper.otp.SntpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import standin.NtpServer;

/**
 * What an app does with the library: sends a text and a number as sound, then starts listening.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();

        // The host app's part: its permissions, WorkManager, and a time server for the one-time codes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // WorkManager is initialized here, before any library call, so an instance already exists
        // when the sender or receiver asks for one.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        NtpServer ntp = new NtpServer().start();
        // SntpClient's host and port are static, so every one-time code request in this run goes
        // to the local server.
        SntpClient.host = "127.0.0.1";
        SntpClient.port = ntp.getPort();
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                System.out.println("AudioTrack: " + data.length + " bytes written"));

        // The semaphore starts with no permits: each onSendFinish adds one, and each tryAcquire
        // below takes one.
        final Semaphore finished = new Semaphore(0);
        SBAPISender sender = new SBAPISender(app, new SBAPISender.SenderCallback() {
            @Override
            public void onSendStart() {
                System.out.println("Send started");
            }

            @Override
            public void onSendFinish() {
                System.out.println("Send finished");
                finished.release();
            }

            @Override
            public void onSendReady(boolean isReady) {
                System.out.println("Sender ready: " + isReady);
            }
        }, listMessage -> System.out.println("Message list: " + listMessage));
        sender.initSender(app);
        // Runs the tasks that initSender queued on the main looper, so readiness can be reported
        // before the first send.
        shadowOf(Looper.getMainLooper()).idle();

        sender.sendTextMessage("hello");
        // tryAcquire's result is ignored: if no finish arrives within 10 s, the example simply
        // goes on to the next send.
        finished.tryAcquire(10, TimeUnit.SECONDS);
        sender.sendNumericMessage(12345);
        finished.tryAcquire(10, TimeUnit.SECONDS);

        // The cast fixes which listener type the lambda implements, and so which constructor is
        // chosen.
        SBAPIReceiverService receiver = new SBAPIReceiverService(
                (SBAPIReceiverService.NumericMessageListener) message -> System.out.println("Received: " + message), activity);
        receiver.setServiceListener((success, packageId, type) ->
                System.out.println("Receiver serviceStarted: " + success + ", package " + packageId + ", type " + type));
        receiver.startListening(activity);
        // Moves the main looper's clock on by three seconds so that delayed tasks posted by
        // startListening get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ntp.stop();
    }
}
