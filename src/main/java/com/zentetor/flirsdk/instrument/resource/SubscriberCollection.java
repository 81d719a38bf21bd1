/*
 * Fans one subscription out to many RemoteSubscriber instances while suppressing repeats. It is
 * itself a subscriber and forwards an update only when its values differ from the previous one.
 * All methods share the instance lock.
 */
package com.zentetor.flirsdk.instrument.resource;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class SubscriberCollection implements RemoteSubscriber {
    private boolean mPrevBoolean;
    private boolean mHasPrev;
    private double mPrevDouble;
    private int mPrevInt;
    private String mPrevString;
    private final ArrayList<RemoteSubscriber> mSubscribers = new ArrayList();

    /**
     * Null is rejected. Duplicates are kept, so a subscriber added twice is notified twice and
     * needs two remove calls.
     */
    public synchronized boolean add(RemoteSubscriber subscriber) {
        return subscriber != null && this.mSubscribers.add(subscriber);
    }

    public synchronized int getCount() {
        return this.mSubscribers.size();
    }

    public synchronized void notify(String path, int rType, boolean rBoolValue, int rIntValue, double rDoubleValue, String rStringValue) {
        // Path and rType are not compared. The first call is always forwarded, whatever its
        // values.
        if (!this.mHasPrev || !(rIntValue == this.mPrevInt && rDoubleValue == this.mPrevDouble && rBoolValue == this.mPrevBoolean && TextUtils.equals(rStringValue, this.mPrevString))) {
            // Iterating a copy lets a subscriber add or remove subscribers from inside notify on
            // the same thread without disturbing the loop.
            ArrayList<RemoteSubscriber> tmp = new ArrayList();
            tmp.addAll(this.mSubscribers);
            Iterator it = tmp.iterator();
            while (it.hasNext()) {
                ((RemoteSubscriber) it.next()).notify(path, rType, rBoolValue, rIntValue, rDoubleValue, rStringValue);
            }
        }
        // The last values are stored whether or not anything was forwarded, so int values 5, 5, 6
        // forward only the first and third calls.
        this.mPrevInt = rIntValue;
        this.mPrevDouble = rDoubleValue;
        this.mPrevBoolean = rBoolValue;
        this.mPrevString = rStringValue;
        this.mHasPrev = true;
    }

    public synchronized boolean remove(RemoteSubscriber subscriber) {
        return subscriber != null && this.mSubscribers.remove(subscriber);
    }
}
