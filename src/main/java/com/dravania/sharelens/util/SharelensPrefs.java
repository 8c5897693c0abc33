/*
 * Reads and writes named app values in the default SharedPreferences, so keys such as the trial
 * start date and the full-version flag go through one place; each setter commits synchronously, so
 * a read right after it sees the new value.
 */
package com.dravania.sharelens.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Typed access to app values kept in the default shared preferences.
 */
public class SharelensPrefs {

    /**
     * Holds a long of epoch milliseconds; FlowsTest writes System.currentTimeMillis() minus an
     * offset here.
     */
    public static final String START_DATE = "startdate";
    /**
     * Holds a String; the tests show it unset until a purchase check, then "Y" or "N".
     */
    public static final String UPGRADED_TO_FULL = "upgradedtofull";

    /**
     * As with SharedPreferences.getLong, a key that holds a value of another type throws
     * ClassCastException.
     */
    public static long getValueAsLong(Context context, String key, long def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
    }

    public static void setValueAsLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
    }

    public static String getValueAsString(Context context, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    public static void setValueAsString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
