package com.zalvadex.koplopalapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's part for services under Robolectric, which only records startService: each
 * started intent goes to its service, created once, as the system would hand it on. Workers of
 * IntentServices run on their own threads, so settle() waits until they have done what they were
 * handed and nothing more happens.
 */
final class Device {
    final List<Intent> started = new ArrayList<Intent>();
    /** Robolectric records bindService as a started service too; the system doesn't start these. */
    final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    /**
     * Each run is a new process: the support library's broadcast manager, a static of the
     * sandbox, forgets the receivers of an earlier run's services and screens.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 15 && System.currentTimeMillis() < end) {
            awaitWorkers(end);
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                quiet = busy ? 0 : quiet;
                quiet++;
                sleep();
                continue;
            }
            quiet = 0;
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            started.add(intent);
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each IntentService's worker handles its intents in turn, so a mark posted behind them runs
     * once it has finished them all.
     */
    private void awaitWorkers(long end) {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                CountDownLatch done = new CountDownLatch(1);
                new Handler(worker).post(done::countDown);
                try {
                    done.await(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(30);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
