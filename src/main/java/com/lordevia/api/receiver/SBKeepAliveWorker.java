/*
 * A WorkManager job that posts startListening to the main thread when the receiver service
 * instance exists but is not running, and reports success in every case.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs periodically while auto restart is on: starts listening again when the receiver has stopped.
 */
public class SBKeepAliveWorker extends Worker {

    public SBKeepAliveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Read into a local once, so the posted Runnable uses this same instance even if the
        // static field changes before it runs.
        final SBAPIReceiverService service = SBAPIReceiverService.instance;
        if (!SBAPIReceiverService.isRunning && service != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.startListening(getApplicationContext());
                }
            });
        }
        return Result.success();
    }
}
