package com.lordevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lordevia.api.receiver.SBAPIReceiverService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the host app does for the library in tests: permissions, WorkManager, a validated network;
 * and a fresh start for the state the library keeps in static fields.
 */
public final class TestHost {
    /**
     * Relative to the working directory, so tests must run from the module directory.
     */
    public static final File DATA = new File("src/test/resources/standin/data.json");

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Init's permission checks pass by default; the denial tests revoke what they need.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        // Replaces the global WorkManager so the library's getInstance finds this one in tests.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities on the active network, so the network counts as usable.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Static state outlives a test; clearing it keeps one test's Firebase app, config and
        // receiver from leaking into the next.
        FirebaseApp.clearInstancesForTest();
        FirebaseRemoteConfig.serverValues.clear();
        SBAPIReceiverService.remoteConfig = null;
        SBAPIReceiverService.firebaseDatabase = null;
        SBAPIReceiverService.instance = null;
        SBAPIReceiverService.validKey = false;
        SBAPIReceiverService.isRunning = false;
        return app;
    }

    /**
     * Carries sound through the air: what any AudioTrack writes, any AudioRecord reads, in order;
     * a read with nothing in the air waits a little and returns no bytes. Returns the air, so a
     * test can put bytes in itself.
     */
    public static LinkedBlockingQueue<byte[]> loopAudio() {
        final LinkedBlockingQueue<byte[]> air = new LinkedBlockingQueue<>();
        // Cloned because the writer may reuse its buffer after the write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> air.add(data.clone()));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Holds the unread part of a chunk when a read asks for fewer bytes than the chunk
            // has.
            private ByteBuffer rest = ByteBuffer.allocate(0);

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    if (!rest.hasRemaining()) {
                        byte[] next = air.poll(20, TimeUnit.MILLISECONDS);
                        if (next == null) {
                            // Zero bytes lets the reader loop instead of blocking forever on an
                            // empty air.
                            return 0;
                        }
                        rest = ByteBuffer.wrap(next);
                    }
                } catch (InterruptedException e) {
                    return 0;
                }
                // A 4096-byte chunk read with sizeInBytes 1024 returns 1024 and keeps 3072 for the
                // next read.
                int length = Math.min(sizeInBytes, rest.remaining());
                rest.get(audioData, offsetInBytes, length);
                return length;
            }
        });
        return air;
    }

    /** Runs the main looper (its clock too) until the condition holds; false after timeoutMs of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that already holds returns true even with a
            // zero timeout.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Each pass advances the looper clock 100 ms but sleeps only 10 ms, so delayed
            // main-thread work can run up to about ten times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }
}
