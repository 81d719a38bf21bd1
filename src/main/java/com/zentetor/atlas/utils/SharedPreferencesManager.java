/*
 * Thin static wrappers over the app's default SharedPreferences, used to store, read and remove a
 * custom device name under a caller-chosen key. All writes go through apply(), which updates the
 * in-memory values at once and writes to disk asynchronously.
 */
package com.zentetor.atlas.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesManager {
    /**
     * clear() wipes every key in the default preferences file, not only device names, so any other
     * setting kept there is lost as well.
     */
    public static void clearAllStoredDevices(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }

    private static void deletePreference(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    private static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Returns null when nothing is stored under key, because getStringPreference passes null as
     * the default.
     */
    public static String getCustomDeviceName(Context context, String key) {
        return getStringPreference(context, key);
    }

    /**
     * The default of 0 makes an absent key indistinguishable from a stored 0; the same holds for
     * the long variant.
     */
    private static int getIntPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    private static long getLongPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0L);
    }

    private static String getStringPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void removeDevice(Context context, String key) {
        deletePreference(context, key);
    }

    private static void setBooleanPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static void setIntPreference(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    private static void setLongPreference(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    private static void setStringPreference(Context context, String key, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, name).apply();
    }

    public static void storeCustomDeviceName(Context context, String key, String value) {
        setStringPreference(context, key, value);
    }
}
