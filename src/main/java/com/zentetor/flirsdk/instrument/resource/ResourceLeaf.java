/*
 * Typed leaf of the resource tree that caches its last value and reads, writes, queues or
 * subscribes to the resource at its path through a SubscriptionManager. The runtime class of the
 * cached value picks which typed manager method is called, so the initial value passed to the
 * constructor fixes the leaf's type.
 */
package com.zentetor.flirsdk.instrument.resource;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;

public class ResourceLeaf<T> extends ResourceElement {
    private T mValue;

    ResourceLeaf(String name, T value, ResourceDir parent) {
        super(name, parent);
        this.mValue = value;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public T getCachedValue() {
        return this.mValue;
    }

    public byte[] getResourceValueTransparent(SubscriptionManager sm) {
        return sm.getResourceValueTransparent(getPath());
    }

    /**
     * Fetches only when the cached value is an Integer, Boolean, Double or String, and the fetched
     * value replaces the cache. A null or other-typed cache skips the manager and is returned
     * unchanged.
     */
    @SuppressLint({"UseValueOf"})
    public T getValue(SubscriptionManager sm) {
        if (this.mValue instanceof Integer) {
            this.mValue = (T) new Integer(sm.getResourceValueInt(getPath()));
        } else if (this.mValue instanceof Boolean) {
            this.mValue = (T) new Boolean(sm.getResourceValueBool(getPath()));
        } else if (this.mValue instanceof Double) {
            this.mValue = (T) new Double(sm.getResourceValueDouble(getPath()));
        } else if (this.mValue instanceof String) {
            this.mValue = (T) sm.getResourceValue(getPath());
        }
        return this.mValue;
    }

    /**
     * Queues with a null callback.
     */
    public void queueResource(SubscriptionManager sm, T value) {
        queueResource(sm, value, null);
    }

    /**
     * Caches before queuing, so getCachedValue returns the new value at once.
     */
    public void queueResource(SubscriptionManager sm, T value, Handler callback) {
        this.mValue = value;
        sm.queueResource(getPath(), this.mValue, callback);
    }

    /**
     * The new value replaces the cache before dispatch and selects the typed setter. A null or
     * unsupported value is cached but not sent, and later getValue calls then stop fetching.
     */
    public void setValue(SubscriptionManager sm, T value) {
        this.mValue = value;
        if (this.mValue instanceof Integer) {
            sm.setResourceValueInt(getPath(), ((Integer) this.mValue).intValue());
        } else if (this.mValue instanceof Boolean) {
            sm.setResourceValueBool(getPath(), ((Boolean) this.mValue).booleanValue());
        } else if (this.mValue instanceof Double) {
            sm.setResourceValueDouble(getPath(), ((Double) this.mValue).doubleValue());
        } else if (this.mValue instanceof String) {
            sm.setResourceValueString(getPath(), (String) this.mValue);
        }
    }

    public void subscribe(SubscriptionManager sm, RemoteSubscriber subscriber) {
        sm.doSubscribe(getPath(), subscriber);
    }

    public String toString() {
        return super.toString() + ", value = " + this.mValue;
    }

    /**
     * The leaf's own path plays no part, since the manager's unsubscribe takes only the
     * subscriber.
     */
    public void unsubscribe(SubscriptionManager sm, RemoteSubscriber subscriber) {
        sm.doUnSubscribe(subscriber);
    }
}
