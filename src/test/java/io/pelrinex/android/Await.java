/*
 * A polling wait for tests. Each round advances the paused main looper by 50 ms of fake time,
 * checks the condition, then sleeps 20 ms of real time so SDK threads can run. The timeout is
 * measured in real time, so the fake clock can pass well beyond timeoutMs.
 */
package io.pelrinex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for work that the SDK does on its own threads, running the paused main looper and moving
 * the fake clock on while it waits.
 */
public final class Await {

    private Await() {
    }

    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
