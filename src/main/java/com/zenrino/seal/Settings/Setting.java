package com.zenrino.seal.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences store behind AppCache, UserSetting and DeviceSetting. Every value lives under
 * its own key in one preferences file; setters report whether the write was committed.
 */
public class Setting {

    private static final String PREFERENCES_NAME = "seal_settings";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key, so the getters give their fallback again.
     */
    public static boolean setDefaults(Context context, String key, String value) {
        if (value == null) {
            return preferences(context).edit().remove(key).commit();
        }
        return preferences(context).edit().putString(key, value).commit();
    }

    public static boolean setDefaults(Context context, String key, int value) {
        return preferences(context).edit().putInt(key, value).commit();
    }

    public static boolean setDefaults(Context context, String key, long value) {
        return preferences(context).edit().putLong(key, value).commit();
    }

    public static boolean setDefaults(Context context, String key, boolean value) {
        return preferences(context).edit().putBoolean(key, value).commit();
    }

    public static String getDefaults(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static int getDefaults(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static long getDefaults(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    /**
     * A flag that was never set reads as false.
     */
    public static boolean getDefaults(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    /**
     * Returns a copy, which callers may change before writing it back.
     */
    public static Set<String> getDefaultsStringSet(Context context, String key, Set<String> defaultValue) {
        Set<String> stored = preferences(context).getStringSet(key, null);
        return stored == null ? defaultValue : new HashSet<>(stored);
    }

    public static boolean setDefaultsStringSet(Context context, String key, Set<String> value) {
        return preferences(context).edit().putStringSet(key, value).commit();
    }

    public static void removeDefaults(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }
}
