package com.zentetor.atlas.live.discovery;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;

import java.util.ArrayList;

/**
 * Base class for discovery mechanism
 */
abstract class Discovery {
    /**
     * All access to the listener list goes through synchronized methods on this instance.
     */
    private final ArrayList<OnDiscoveryEventListener> mListeners =  new ArrayList<>();
    private boolean mIsStarted = false;

    /**
     * A null listener is ignored, and the discovery then starts with no listeners.
     */
    protected Discovery(OnDiscoveryEventListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Add {@link OnDiscoveryEventListener}
     * @param listener Event listener for discovery events of this instance
     * @return {@code true} (as specified by {@link Collection#add})
     */
    public synchronized boolean addOnDiscoveryEventListener(OnDiscoveryEventListener listener) {
        // Duplicates are allowed. A listener added twice receives every event twice, and one
        // remove drops only one copy.
        if (listener != null) {
            return mListeners.add(listener);
        }
        else {
            return false;
        }
    }

    /**
     * Getter of {@link ConnectionInterface} of current instance
     * @return Interface of current service
     */
    public abstract ConnectionInterface getConnectionInterface();

    /**
     * Is discovery session started
     * @return True if discovery is started
     */
    protected synchronized boolean isStarted() {
        // This is only a flag. Subclasses are responsible for keeping it in step through
        // setStarted.
        return mIsStarted;
    }

    /**
     * Callback for {@link Discovery#onDeviceFound} events
     * @param device Device entity
     */
    protected synchronized void onDeviceFound(DeviceInfo device) {
        // Null devices are dropped without notifying anyone.
        if (device != null) {
            // Listeners run while this lock is held. Adding or removing a listener from inside a
            // callback changes the list during iteration and throws
            // ConcurrentModificationException.
            for(OnDiscoveryEventListener listener : mListeners) {
                listener.onDeviceFound(device);
            }
        }
    }

    /**
     * Callback for {@link Discovery#onDeviceLost} events
     * @param device Device entity
     */
    protected synchronized void onDeviceLost(DeviceInfo device) {
        if (device != null) {
            for(OnDiscoveryEventListener listener : mListeners) {
                listener.onDeviceLost(device);
            }
        }
    }

    /**
     * Callback for {@link Discovery#onDiscoveryError} events
     * @param exception Reason of error
     */
    protected synchronized void onDiscoveryError(DiscoveryException exception) {
        // Errors and finish events carry this instance's interface so a shared listener can tell
        // sources apart.
        for(OnDiscoveryEventListener listener : mListeners) {
            listener.onDiscoveryError(getConnectionInterface(), exception);
        }
    }

    /**
     * Callback for {@link Discovery#onDiscoveryFinished} events
     */
    protected synchronized void onDiscoveryFinished() {
        for(OnDiscoveryEventListener listener : mListeners) {
            listener.onDiscoveryFinished(getConnectionInterface());
        }
    }

    /**
     * Remove all {@link OnDiscoveryEventListener}
     */
    public synchronized void removeAllOnDiscoveryEventListeners() {
        mListeners.clear();
    }

    /**
     * Remove {@link OnDiscoveryEventListener}
     * @param listener Event listener for discovery events of this instance
     * @return {@code true} (as specified by {@link Collection#remove(Object)})
     */
    public synchronized boolean removeOnDiscoveryEventListener(OnDiscoveryEventListener listener) {
        if (listener != null) {
            return mListeners.remove(listener);
        }
        else {
            return false;
        }
    }

    /**
     * Set discovery session state
     * @param isStarted sate of discovery for this instance
     */
    protected synchronized void setStarted(boolean isStarted) {
        mIsStarted = isStarted;
    }

    /**
     * Start discovery of connected devices
     */
    public abstract void start();

    /**
     * Stop discovery of connected devices
     */
    public abstract void stop();
}
