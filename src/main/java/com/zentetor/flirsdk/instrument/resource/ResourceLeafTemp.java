/*
 * Leaf with no parent node that takes its parent path at call time, so one instance can address
 * the same-named resource under different parents. Each overload taking parentPath stores it and
 * then runs the inherited operation, whose getPath call uses it. The overloads without it reuse
 * the last stored path, and until one is stored they do nothing or return null or false. mLock
 * makes storing the path and running the operation one step against other locked calls on this
 * instance.
 */
package com.zentetor.flirsdk.instrument.resource;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;

public class ResourceLeafTemp<T> extends ResourceLeaf<T> {
    private final Object mLock = new Object();
    private String mParentPath;

    /**
     * A null parent keeps it out of any ResourceDir, so it never appears among a directory's
     * children.
     */
    ResourceLeafTemp(String name, T value) {
        super(name, value, null);
    }

    public boolean exists(SubscriptionManager sm) {
        synchronized (this.mLock) {
            if (this.mParentPath == null) {
                return false;
            }
            return super.exists(sm);
        }
    }

    /**
     * Example: exists(sm, ".a") stores ".a", so the checked path is ".a." plus the name, and a
     * later exists(sm) checks the same path.
     */
    public boolean exists(SubscriptionManager sm, String parentPath) {
        boolean exists;
        synchronized (this.mLock) {
            this.mParentPath = parentPath;
            exists = super.exists(sm);
        }
        return exists;
    }

    /**
     * Not locked itself; with no stored parent path, string concatenation yields "null" before the
     * separator and name.
     */
    public String getPath() {
        return this.mParentPath + ResourceElement.PATH_SEPARATOR + super.getName();
    }

    public byte[] getResourceValueTransparent(SubscriptionManager sm) {
        synchronized (this.mLock) {
            if (this.mParentPath == null) {
                return null;
            }
            return super.getResourceValueTransparent(sm);
        }
    }

    public byte[] getResourceValueTransparent(SubscriptionManager sm, String parentPath) {
        byte[] resourceValueTransparent;
        synchronized (this.mLock) {
            this.mParentPath = parentPath;
            resourceValueTransparent = super.getResourceValueTransparent(sm);
        }
        return resourceValueTransparent;
    }

    /**
     * Returns null without contacting the manager when no parent path has been stored yet.
     */
    public T getValue(SubscriptionManager sm) {
        T value = null;
        synchronized (this.mLock) {
            if (this.mParentPath != null) {
                value = super.getValue(sm);
            }
        }
        return value;
    }

    public T getValue(SubscriptionManager sm, String parentPath) {
        T value;
        synchronized (this.mLock) {
            this.mParentPath = parentPath;
            value = super.getValue(sm);
        }
        return value;
    }

    public void queueResource(SubscriptionManager sm, T value) {
        synchronized (this.mLock) {
            if (this.mParentPath != null) {
                super.queueResource(sm, value);
            }
        }
    }

    /**
     * The inherited two-argument queue goes on to ResourceLeaf's three-argument form with a null
     * callback while mLock is still held.
     */
    public void queueResource(SubscriptionManager sm, String parentPath, T value) {
        synchronized (this.mLock) {
            this.mParentPath = parentPath;
            super.queueResource(sm, value);
        }
    }

    public void setValue(SubscriptionManager sm, T value) {
        synchronized (this.mLock) {
            if (this.mParentPath != null) {
                super.setValue(sm, value);
            }
        }
    }

    public void setValue(SubscriptionManager sm, String parentPath, T value) {
        synchronized (this.mLock) {
            this.mParentPath = parentPath;
            super.setValue(sm, value);
        }
    }

    public void subscribe(SubscriptionManager sm, RemoteSubscriber subscriber) {
        synchronized (this.mLock) {
            if (this.mParentPath != null) {
                super.subscribe(sm, subscriber);
            }
        }
    }

    public void subscribe(SubscriptionManager sm, String parentPath, RemoteSubscriber subscriber) {
        synchronized (this.mLock) {
            this.mParentPath = parentPath;
            super.subscribe(sm, subscriber);
        }
    }
}
