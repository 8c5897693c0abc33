package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Crashlytics crash reporter: in-process replacement used by this app's build and tests. Logs only. */
public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "start");
    }

    public static void logException(Throwable t) {
        Log.e("Crashlytics", "logException", t);
    }
}
