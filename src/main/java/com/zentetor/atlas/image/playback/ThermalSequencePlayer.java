package com.zentetor.atlas.image.playback;

import com.zentetor.atlas.image.ThermalImage;
import com.zentetor.atlas.image.ThermalImageFile;

/**
 * @hide
 */
class ThermalSequencePlayer {

    /**
     * Instantiates a new thermal sequence player.
     *
     * @param thermalImageFile the thermal image file
     */
    public ThermalSequencePlayer(ThermalImageFile thermalImageFile) {
        // Keeps the reference it is given. getThermalImage returns this same object.
        mThermalImageFile = thermalImageFile;
    }

    public void dispose() {
    }

    public void end() {
    }

    /**
     * Return the duration of the video
     *
     * @return the duration
     */
    public long getDuration() {
        return 0;
    }

    /**
     * Gets the frame rate.
     * 
     * @return the frame rate
     */
    public double getFrameRate() {
        // Returns 0.0 until setFrameRate is called.
        return mFrameRate;
    }

    /**
     * Return the total number of frames contains in the video
     *
     * @return the total number of frames
     */
    public int getNumberOfFrames() {
        return 0;
    }

    /**
     * Get the current frame number that is displayed
     * @return the current frame number that is displayed
     */
    public int getSelectedIndex() {
        return 0;
    }

    /**
     * Gets the thermal sequence player status.
     *
     * @return the status
     */
    public PlayerStatus getStatus() {
        return mPlayerStatus;
    }

    /**
     * Return the thermal image that contains the video
     *
     * @return the thermal image
     */
    public ThermalImage getThermalImage() {
        // The file object itself is the image, since ThermalImageFile is returned as a
        // ThermalImage.
        return mThermalImageFile;
    }

    /**
     * Checks if is loop.
     *
     * @return true, if is loop
     */
    public boolean isLoop() {
        // False until setLoop(true) is called.
        return mLoop;
    }

    public boolean next() {
        return false;
    }

    public void pause() {
        setStatus(PlayerStatus.PAUSED);
    }

    public void play(ThermalSequencePlayerCallback callback) {
        setStatus(PlayerStatus.PLAYING);
    }

    public boolean previous() {
        return false;
    }

    /**
     * Sets the frame rate.
     *
     * @param fps the fps
     */
    public void setFrameRate(double fps) {
        // Stored as given, with no range check, so zero or negative rates are accepted.
        mFrameRate = fps;
    }

    /**
     * Sets the loop.
     *
     * @param isLoop the is loop
     */
    public void setLoop(boolean isLoop) {
        mLoop = isLoop;
    }

    /**
     * Set the current selected index.
     *
     * @param selectedIndex the new selected index
     */
    public void setSelectedIndex(int selectedIndex) {
    }

    public void stop() {
    }

    private void setStatus(PlayerStatus playerStatus) {
    }

    private double mFrameRate;
    private boolean mLoop;
    private final ThermalImageFile mThermalImageFile;
    /**
     * Final and set to STOPPED, so getStatus returns STOPPED for the player's whole lifetime.
     */
    private final PlayerStatus mPlayerStatus = PlayerStatus.STOPPED;
}
