/*
 * Base node of a tree whose dotted path names a remote resource; the path is rebuilt from the
 * parent chain on each call.
 */
package com.zentetor.flirsdk.instrument.resource;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;

public abstract class ResourceElement {
    private static final String PATH_EMPTY = "";
    public static final String PATH_SEPARATOR = ".";
    protected static final String TAG = "ResourceElement";
    private final String mName;
    private final ResourceElement mParent;

    ResourceElement(String name, ResourceElement parent) {
        this.mName = name;
        this.mParent = parent;
    }

    public boolean comparePath(String path) {
        return getPath().equals(path);
    }

    /**
     * Uses getPath, so a subclass that overrides getPath changes which resource is checked.
     */
    public boolean exists(SubscriptionManager sm) {
        return sm.resourceExists(getPath());
    }

    public String getName() {
        return this.mName;
    }

    /**
     * Recurses to the root, whose path is empty whatever its name. A leaf "b" under dir "a" under
     * the root therefore yields ".a.b", with a leading separator.
     */
    public String getPath() {
        if (this.mParent != null) {
            return this.mParent.getPath() + PATH_SEPARATOR + this.mName;
        }
        return PATH_EMPTY;
    }

    public String toString() {
        return getClass().getSimpleName() + " : path = " + getPath();
    }
}
