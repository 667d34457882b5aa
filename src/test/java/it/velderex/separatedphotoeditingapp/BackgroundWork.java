package it.velderex.separatedphotoeditingapp;

import android.os.AsyncTask;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for the app's background work, and ends what a test leaves of it. Each test has an app of its own, but the
 * main looper and the threads stay: an answer that arrived later would run in the next test's app (it could mark
 * that app's frame categories as refreshed, so that they are never loaded).
 */
final class BackgroundWork {

    private BackgroundWork() {
    }

    /** Lets the AsyncTasks started so far end and runs what they post on the main looper. */
    static void finish() {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                done.set(true);
                return null;
            }
        }.execute();
        waitFor(done::get);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (Volley, Glide, the loaders and AsyncTasks post there) until the condition holds; at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Drops the app's server requests still under way (a cancelled request is not answered), then finish(). */
    static void cancelRequests() {
        VeldeRexApp.getInstance().getVolleyRequestQueue().cancelAll(request -> true);
        finish();
    }
}
