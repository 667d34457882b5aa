/*
 * Application subclass that captures the screen size in pixels at start-up and serves as a
 * process-wide holder reached through getInstance. It also lazily builds one shared Volley queue,
 * keeps per-key refresh timestamps and counts screens; none of this state is saved, so it starts
 * empty in each new process.
 */
package it.velderex.separatedphotoeditingapp;

import android.app.Application;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class VeldeRexApp extends Application {

    /**
     * Set in onCreate from the display metrics of that moment; the gallery adapters divide it by
     * their column count to size square cells.
     */
    public static int sDisplayWidth;

    public static int sDisplayHeight;

    private static VeldeRexApp sInstance;

    private RequestQueue volleyRequestQueue;

    /**
     * Keys are chosen by callers; a key missing here always reads as needing a refresh.
     */
    private final Map<String, Long> refreshTimes = new HashMap<>();

    private int numberScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        sDisplayWidth = metrics.widthPixels;
        sDisplayHeight = metrics.heightPixels;
    }

    public static VeldeRexApp getInstance() {
        return sInstance;
    }

    public RequestQueue getVolleyRequestQueue() {
        if (volleyRequestQueue == null) {
            // Built on first use with the application context, so the queue outlives any activity
            // that asks for it.
            volleyRequestQueue = Volley.newRequestQueue(this);
        }
        return volleyRequestQueue;
    }

    /** True when the key was never refreshed, or was refreshed more than maxAgeMs ago. */
    public boolean isNeedRefresh(String key, long maxAgeMs) {
        Long time = refreshTimes.get(key);
        // Example: refreshed at 1000 ms, now 7000 ms, maxAgeMs 5000 gives 6000 > 5000, so true; an
        // age of exactly maxAgeMs gives false.
        return time == null || System.currentTimeMillis() - time > maxAgeMs;
    }

    public void setRefreshed(String key) {
        refreshTimes.put(key, System.currentTimeMillis());
    }

    /** The number of screens shown so far; AnalyticsUtils.trackPage counts them. */
    public int getNumberScreen() {
        return numberScreen;
    }

    public void countScreen() {
        numberScreen++;
    }
}
