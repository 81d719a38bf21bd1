package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Device;

/**
 * Told when a device connects or disconnects.
 */
public interface DeviceCallback
{
    void onDeviceConnected(Device device);

    void onDeviceDisconnected();
}
