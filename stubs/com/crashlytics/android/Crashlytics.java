// Stand-in for Crashlytics (crash reporting service; not served by Maven Central).
// Keeps the values it is given; crash() throws, as the test-crash button expects.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();
    private static final Map<String, String> sValues = new HashMap<String, String>();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void setString(String key, String value) {
        synchronized (sValues) {
            sValues.put(key, value);
        }
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
