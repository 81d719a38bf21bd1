/*
 * Declares the operations that resource objects use against a remote resource tree addressed by
 * dotted path strings. These are typed reads and writes, queued writes with an optional Handler
 * callback, existence checks and change subscriptions. ResourceLeaf and ResourceLeafTemp compute a
 * path and pass it here, and start and stop bracket the manager's lifecycle.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import android.os.Handler;

import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;

public interface SubscriptionManager {
    public static final int MESSAGE_RESOURCE_SET = 1;

    public int doSubscribe(String resourcePath, RemoteSubscriber subscriber);

    /**
     * Takes no path, so callers unsubscribing cannot limit removal to one resource path.
     */
    public void doUnSubscribe(RemoteSubscriber subscriber);

    public String getResourceValue(String resourcePath);

    public boolean getResourceValueBool(String resourcePath);

    public double getResourceValueDouble(String resourcePath);

    public int getResourceValueInt(String resourcePath);

    public byte[] getResourceValueTransparent(String resourcePath);

    public boolean isResourceQueued(String resourcePath);

    public <T> void queueResource(String resourcePath, T value, Handler callback);

    public boolean resourceExists(String resourcePath);

    public void setResourceValueBool(String resourcePath, boolean value);

    public void setResourceValueDouble(String resourcePath, double value);

    public void setResourceValueInt(String resourcePath, int value);

    public void setResourceValueString(String resourcePath, String value);

    void start();

    void stop();
}
