/*
 * Three playback states, each holding a settable reason and message.
 */
package com.zentetor.atlas.image.playback;

enum PlayerStatus {
    STOPPED,
    PLAYING,
    PAUSED;

    public StatusDetails getReason() {
        return mReason;
    }

    public String getReasonMessage() {
        return mReasonMessage;
    }

    /**
     * Enum constants are single shared instances, so a reason set here is seen by every holder of
     * that constant.
     */
    void setReason(StatusDetails reason, String message) {
        mReason = reason;
        mReasonMessage = message;
    }

    public enum StatusDetails {
        READING_ERROR,
        PLAYBACK_COMPLETED
    }

    StatusDetails mReason;
    String mReasonMessage;
}
