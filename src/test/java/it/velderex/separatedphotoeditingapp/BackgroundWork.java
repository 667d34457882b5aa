package it.velderex.separatedphotoeditingapp;

import android.os.AsyncTask;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ends the work that a test leaves on the app's background threads. Each test has an app of its own, but the main
 * looper and the threads stay: an answer that arrived later would run in the next test's app (e.g. mark its frame
 * categories as refreshed, so that they are never loaded).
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
        long end = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.yield();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Drops the app's server requests still under way (a cancelled request is not answered), then finish(). */
    static void cancelRequests() {
        VeldeRexApp.getInstance().getVolleyRequestQueue().cancelAll(request -> true);
        finish();
    }
}
