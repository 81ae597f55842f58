package com.renvolor.djvitaalviaakuramundur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the services that the app starts as Android does: one instance a class, created on its
 * first start, given each intent in turn.
 */
final class ServiceRunner {
    private final Application context;
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    ServiceRunner(Application context) throws Exception {
        this.context = context;
        // LocalBroadcastManager is one static instance for the whole test run: a new one for
        // each test keeps the receivers of earlier tests' services away.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Starts each service that was started, and those that they start, until none is left.
     */
    void runStartedServices() throws Exception {
        idleAll();
        while (startNext() != null) {
            idleAll();
        }
    }

    /**
     * Gives the next started service its intent, without waiting for its work; null if none
     * was started.
     */
    Intent startNext() throws Exception {
        Intent intent = shadowOf(context).getNextStartedService();
        if (intent != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                running.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) running.get(serviceClass);
    }

    /**
     * Runs the work that services left on their worker threads, then what they posted to the
     * main thread, until nothing is left.
     */
    static void idleAll() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
