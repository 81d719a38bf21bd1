package com.zentetor.atlas.log;

import android.util.Log;

/**
 * Logging helper of the Atlas SDK.
 */
public class AtlasLog {

    private static final String TAG_ENTRY = "[>] ";

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void entry(String tag, String message) {
        Log.d(tag, TAG_ENTRY + message);
    }

    /**
     * Each byte becomes two hex digits and a space, e.g. {10, -1} gives "0a ff ".
     */
    public static String bytesToHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }
}
