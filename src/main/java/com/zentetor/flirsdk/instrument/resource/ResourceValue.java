/*
 * Immutable record of a path, a value and an optional Handler callback.
 */
package com.zentetor.flirsdk.instrument.resource;

import android.os.Handler;

public class ResourceValue<T> {
    public final Handler callback;
    public final String path;
    public final T value;

    public ResourceValue(String path, T value, Handler callback) {
        this.path = path;
        this.value = value;
        this.callback = callback;
    }

    /**
     * Equality uses only the path, so two entries for one path with different values or callbacks
     * compare equal, and a null path equals nothing.
     */
    public boolean equals(Object other) {
        return other != null && this.path != null && this.path.equals(((ResourceValue) other).path);
    }
}
