package com.zentetor.flirone.sdk.device;

/**
 * Told the battery state and charge level, always both together.
 */
public interface BatteryChangeListener
{
    void onBatteryStatusChanged(BatteryState state, int percentage);
}
