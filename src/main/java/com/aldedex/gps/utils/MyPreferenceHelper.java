/*
 * Reads and writes typed key-value pairs in one private SharedPreferences file, and every method
 * here opens that same file by name. Each put method opens the file, edits a single key and calls
 * apply. Each get method reads the key back with a fixed default, except getIntValue, whose
 * default the caller passes.
 */
package com.aldedex.gps.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceHelper {

    /**
     * Name of the file every method opens; renaming it leaves earlier stored values unreachable.
     */
    public static final String NEWS_ADS_PREFERENCES = "COMPASS";
    /**
     * These key and value strings are for callers; no method in this class reads them.
     */
    public static final String NOT_SUB = "NOT_SUB";
    public static final String SUB_TRIAL = "SUB_TRIAL";
    public static final String SUB_PAID = "SUB_PAID";
    public static final String SUB_STATUS = "STATUS";
    public static final String IS_RATE = "RATE";
    public static final String IS_RATE_COUNTRY = "RATE_COUNTRY";
    public static final String IS_SUB_FREE = "IS_SUB_FREE";

    public static void putStringValue(String key, String stringValue, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, stringValue);
        // apply updates the in-memory copy at once and writes to disk in the background, so an
        // immediate get sees the new value.
        editor.apply();
    }

    public static String getStringValue(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        // An unset key returns an empty string, so callers cannot tell it apart from a stored
        // empty string.
        return preferences.getString(key, "");
    }

    public static void putBooleanValue(String key, boolean booleanValue, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, booleanValue);
        editor.apply();
    }

    public static boolean getBooleanValue(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        // An unset key returns false; a key stored under another type makes SharedPreferences
        // throw ClassCastException.
        return preferences.getBoolean(key, false);
    }

    public static void putFloatValue(String key, Float floatValue, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // floatValue is unboxed here, so passing null throws NullPointerException.
        editor.putFloat(key, floatValue);
        editor.apply();

    }

    public static Float getFloatValue(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        // An unset key returns 0.0, boxed into a Float.
        return preferences.getFloat(key, 0.0F);
    }

    public static void putLongValue(String key, long longValue, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, longValue);
        editor.apply();

    }

    public static Long getLongValue(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        // An unset key returns 0, boxed into a Long.
        return preferences.getLong(key, 0);
    }

    public static void putIntValue(String key, int integerValue, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, integerValue);
        editor.apply();
    }

    public static int getIntValue(String key, Context context, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
        // For example, getIntValue(key, context, 3) returns 3 until putIntValue stores a value
        // under that key.
        return preferences.getInt(key, defaultValue);
    }

}
