package com.renvolor.djvitaalviaakuramundur;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * What the tests need to run services as Android does.
 */
final class ServiceRunner {
    private ServiceRunner() {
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

    /**
     * LocalBroadcastManager is one static instance for the whole test run: a new one for each
     * test keeps the receivers of earlier tests' services away.
     */
    static void resetLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
