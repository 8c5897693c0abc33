/*
 * Shows the preferences from R.xml.pref_general and reports the screen's visible lifetime to
 * analytics.
 */
package com.dravania.sharelens.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.dravania.sharelens.R;

/**
 * Settings screen built from the general preferences xml.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop pair with onStart and onStop, so each visible span is tracked
        // once.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
