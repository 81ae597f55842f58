package com.renvolor.djvitaalviaakuramundur;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the work that services left on their worker threads, then what they posted to the main
 * thread, until nothing is left.
 */
final class Loopers {
    private Loopers() {
    }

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
