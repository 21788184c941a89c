/*
 * Writes and reads string values by key in one app-private preferences file, which each call opens
 * by name.
 */
package com.zalterel.pfmuscle.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one private preferences file of the app.
 */
public class SharedPrefsUtil {
    private final static String PREFS_NAME = "pfmuscle_prefs";

    public static void putValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply saves to disk in the background, but getValue sees the new value at once.
        editor.apply();
    }

    public static String getValue(Context context, String key, String defaultValue) {
        // Gives defaultValue when the key was never written.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
