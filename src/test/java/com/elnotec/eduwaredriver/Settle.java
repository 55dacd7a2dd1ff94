/*
 * Drives Robolectric's paused main looper in small clock steps while network threads finish, so
 * tests can wait for asynchronous results, and reports whether any shown dialog is still open.
 * start must run before each activity is built; until is then polled with a condition over the
 * app's state.
 */
package com.elnotec.eduwaredriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Runs the app's main looper the way a device would while Volley's threads talk to the stand-in
 * server.
 */
public final class Settle {
    /**
     * Call before an activity is built: starts the stand-in server on fresh seed data, and makes
     * frames wait for the clock (every 16 ms), since Robolectric's default of advancing the clock
     * for every frame never ends while an animation repeats (Login's does).
     */
    public static void start() {
        StubServer.start();
        StubServer.reset();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * Keeps the main looper going, its clock advancing by stepMs a round so that delays run out,
     * until the condition holds or about timeoutMs of real time has passed.
     */
    public static boolean until(Callable<Boolean> condition, long stepMs, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (condition.call()) return true;
            // The real 20 ms sleep gives Volley's own threads, which the looper's clock does not
            // drive, time to post their responses before the next round.
            Thread.sleep(20);
        }
        return false;
    }

    public static boolean until(Callable<Boolean> condition) throws Exception {
        return until(condition, 100, 15000);
    }

    /** True once no dialog the app has shown is still up (a spinner left up blocks the screen). */
    public static boolean dialogsClosed() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) return false;
        }
        return true;
    }
}
