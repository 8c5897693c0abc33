package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Stand-in for the Google Analytics EasyTracker: in-process replacement used by this app's build and tests. Logs only. */
public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    /**
     * The context is ignored, so no tracking settings are read from resources.
     */
    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        Log.i("EasyTracker", "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i("EasyTracker", "activityStop " + activity.getClass().getSimpleName());
    }
}
