package com.zentetor.atlas.live.discovery;

/**
 * DISCOVERY_IN_PROGRESS is sent by DiscoveryManager when a start is requested for an interface
 * whose service is already running.
 */
public enum DiscoveryExceptionType {
    /**
     * Bluetooth is not supported by this device.
     */
    BLUETOOTH_NOT_SUPPORTED,
    /**
     * A discovery session is already in progress.
     */
    DISCOVERY_IN_PROGRESS,
    /**
     * Bluetooth is in the "turned off" state.
     */
    BLUETOOTH_TURNED_OFF,
    /**
     * WiFi network is currently not connected.
     */
    WIFI_NOT_CONNECTED,


    /**
     * Cannot discover on this kind of WiFi network.
     */
    WIFI_CANT_DISCOVER_ON_THIS_NETWORK,
    /**
     * JmDNS failed.
     */
    WIFI_JMDNS_ERROR,
    /**
     * Unable to open camera device.
     */
    USB_CANNOT_OPEN_DEVICE
}
