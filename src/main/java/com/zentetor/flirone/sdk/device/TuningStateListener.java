package com.zentetor.flirone.sdk.device;

/**
 * Told each change of the tuning state.
 */
public interface TuningStateListener
{
    void onTuningStateChanged(TuningState state);
}
