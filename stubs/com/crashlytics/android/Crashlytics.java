// Stand-in for Crashlytics (crash reporting service; not served by Maven Central).
// The values it is given are logged to logcat only; crash() throws, as the test-crash button expects.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
