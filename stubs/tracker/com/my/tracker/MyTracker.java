// Stand-in for the tracker SDK (com.my.tracker), with only the members the library calls. It keeps
// what it is given in memory so that a run can read it, and sends nothing. Not part of the library.
package com.my.tracker;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTracker {
    public static class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static boolean debugMode;
    public static String appId;
    public static boolean initialized;
    public static final List<Event> events = new ArrayList<>();
    public static final List<Activity> launches = new ArrayList<>();
    private static MyTrackerParams params;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void createTracker(String trackerId, Application application) {
        appId = trackerId;
        params = new MyTrackerParams();
        initialized = false;
        events.clear();
        launches.clear();
    }

    public static MyTrackerParams getTrackerParams() {
        return params;
    }

    public static void initTracker() {
        initialized = true;
    }

    // Like the SDK, it ignores calls made before a tracker was created.
    public static void trackEvent(String name, Map<String, String> attributes) {
        if (appId != null) {
            events.add(new Event(name, attributes));
        }
    }

    public static void trackLaunchManually(Activity activity) {
        if (appId != null) {
            launches.add(activity);
        }
    }

    public static void onStartActivity(Activity activity) {
    }

    public static void onStopActivity(Activity activity) {
    }

    public static boolean trackPurchaseEvent(JSONObject skuDetails, JSONObject purchase, String signature) {
        trackEvent("purchase", null);
        return appId != null;
    }
}
