/*
 * Receives discovery results from the hotspot workers, which report each new IP-and-MAC pair they
 * find.
 */
package com.zentetor.atlas.live.discovery;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;

/**
 * Callback for discovery results
 */

public interface OnDiscoveryEventListener {

    void onDeviceFound(DeviceInfo deviceInfo);

    void onDeviceLost(DeviceInfo deviceInfo);

    void onDiscoveryFinished(ConnectionInterface connectionType);
    /**
     * Called instead of onDiscoveryFinished when no hotspot address is available.
     */
    void onDiscoveryError(ConnectionInterface connectionType, DiscoveryException exception);
}
