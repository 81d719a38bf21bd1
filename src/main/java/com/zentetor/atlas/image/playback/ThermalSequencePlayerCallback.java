/*
 * Callbacks for a delivered frame with its number, and for a player status change.
 */
package com.zentetor.atlas.image.playback;

import com.zentetor.atlas.image.ThermalImage;

interface ThermalSequencePlayerCallback {

    public void onFrameReceived(ThermalImage frame, int frameNumber);

    public void onPlayerStatusChanged(PlayerStatus status);

}
