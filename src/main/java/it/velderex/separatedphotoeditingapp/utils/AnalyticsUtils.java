/*
 * Static event-tracking helpers. The MixpanelAPI overload hands the event to that client,
 * registering super properties first so they go with this event and later ones. The other methods
 * write to the log, and trackPage also calls countScreen on the app instance when one exists.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;

public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    public static final String EVENT_GO_TO_PICTURE_EDITOR = "Go To Picture Editor";

    public static final String EVENT_CUSTOM = "Custom Event";

    public static final String CATEGORY_TRANSFORM_IMAGE = "Transform Image";

    public static final String ACTION_MENU_PRESS = "Menu Press";

    public static void trackEvent(MixpanelAPI mixpanelAPI, String event, JSONObject properties, JSONObject superProperties, Context context) {
        // A null client makes the call a no-op, so callers without Mixpanel need no check.
        if (mixpanelAPI == null) {
            return;
        }
        if (superProperties != null) {
            // Registered before track so this very event already carries them.
            mixpanelAPI.registerSuperProperties(superProperties);
        }
        mixpanelAPI.track(event, properties);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackPage(String page) {
        VeldeRexApp app = VeldeRexApp.getInstance();
        if (app != null) {
            app.countScreen();
        }
        Log.i(TAG, "page " + page);
    }

    public static void tagEvent(AnalyticsParams params, String type, Object extra) {
        // params must not be null, since get is called on it.
        Log.i(TAG, type + " " + params.get("Event Name") + " " + params);
    }
}
