package com.zentetor.atlas.live.device;

/**
 * Enumeration of all possible states for a {@link Device}.
 * <p>
 * A <code>Device</code> has a connection status that can be queried with
 * {@link Device#getConnectionStatus()}.
 * 
 */
public enum ConnectionStatus {
    /** Device is not connected. */
    DISCONNECTED,
    /** Device is starting up. */
    CONNECTING,
    /**
     * Device is connected.
     */
    CONNECTED,
    /**
     * Device is connected and is streaming.
     */
    STREAMING,
    /** Device is importing data to local device. */
    IMPORTING,
    /** Device is in the process of shutting down. */
    DISCONNECTING;

    /**
     * Status detail causes.
     */
    public static enum StatusDetails {
        /** Unknown error. */
        UNKNOWN, 
        /** Camera was not found with discovery service. */
        CAMERA_NOT_FOUND,
        /** Connection failed. */
        FAILED_TO_CONNECT, 
        /** Camera completely lost. */
        CAMERA_LOST, 
        /** Initializing the local image for grabbing failed. */
        GRABBING_FAILED
    }

    /** Caused for a {@link #DISCONNECTED} state. */
    StatusDetails mReason;
    /** Cause message that is more user friendly. */
    String mReasonMessage;

    /** Return cause reason, if state was reached under abnormal conditions. */
    public StatusDetails getReason() {
        // Null until setReason is called. Enum constants are single shared instances, so a reason
        // set on one state is seen by every holder of that constant.
        return mReason;
    }

    /** Return cause message, if state was reached under abnormal conditions. */
    public String getReasonMessage() {
        return mReasonMessage;
    }

    /**
     * Set reason for this state (if state is {@link #DISCONNECTED}).
     * 
     * @param reason status detail cause.
     * @param message human readable cause.
     */
    void setReason(StatusDetails reason, String message) {
        // This overwrites the previous reason for every use of this constant; a normal disconnect
        // clears it again.
        mReason = reason;
        mReasonMessage = message;
    }
}
