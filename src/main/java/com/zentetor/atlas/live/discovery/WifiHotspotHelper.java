package com.zentetor.atlas.live.discovery;

import com.zentetor.flirsdk.instrument.task.CameraLocatingTask;

import java.net.InetAddress;

/**
 * Finds the address of this device on the Wi-Fi hotspot network it provides.
 */
class WifiHotspotHelper {

    /**
     * Returns the first IPv4, non-loopback address of the hotspot interface (swlan0, else wlan0,
     * else wl0.1), or null if there is none.
     */
    static InetAddress getHotspotAddress() {
        return CameraLocatingTask.getHotspotAddress();
    }
}
