package com.galnomex.solarweblive.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnomex.solarweblive.main.MainActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Test support: starts the app as its launcher does (Robolectric has already created
 * MainApplication from the manifest) and waits for background work while idling the paused main
 * looper.
 */
public final class Host {

    private Host() {
    }

    /**
     * setup runs create, start and resume, and makes the activity visible.
     */
    public static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Counts real sleeps: Robolectric fakes the clocks that the app's code reads.
        for (long waited = 0; ; waited += 20) {
            // Idles before the first check, so work that is already posted counts toward the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last round still
            // passes; with a timeout of 0 there is a single check.
            if (waited >= timeoutMs) {
                fail("Condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the test fails.
                Thread.currentThread().interrupt();
                fail("Interrupted");
            }
        }
    }
}
