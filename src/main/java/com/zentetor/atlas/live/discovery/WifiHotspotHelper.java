package com.zentetor.atlas.live.discovery;

import com.zentetor.atlas.log.AtlasLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Finds the address of this device on the Wi-Fi hotspot network it provides.
 */
class WifiHotspotHelper {
    private static final String TAG = WifiHotspotHelper.class.getSimpleName();

    private static final String HOTSPOT_NETWORKINTERFACE_NAME_DEFAULT = "wl0.1";
    private static final String HOTSPOT_NETWORKINTERFACE_NAME_ALT = "wlan0";
    private static final String HOTSPOT_NETWORKINTERFACE_NAME_ALT_2 = "swlan0";

    /**
     * Returns the first IPv4, non-loopback address of the hotspot interface (swlan0, else wlan0,
     * else wl0.1), or null if there is none.
     */
    static InetAddress getHotspotAddress() {
        NetworkInterface defaultInterface = null;
        NetworkInterface altInterface = null;
        NetworkInterface alt2Interface = null;
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); null != interfaces && interfaces.hasMoreElements(); ) {
                NetworkInterface intf = interfaces.nextElement();
                String intname = intf.getName();

                if (intname.equals(HOTSPOT_NETWORKINTERFACE_NAME_DEFAULT)) {
                    defaultInterface = intf;
                } else if (intname.equals(HOTSPOT_NETWORKINTERFACE_NAME_ALT)) {
                    altInterface = intf;
                } else if (intname.equals(HOTSPOT_NETWORKINTERFACE_NAME_ALT_2)) {
                    alt2Interface = intf;
                }
            }

            NetworkInterface usedInterface = null;
            if (alt2Interface != null) {
                usedInterface = alt2Interface;
            } else if (altInterface != null) {
                usedInterface = altInterface;
            } else if (defaultInterface != null) {
                usedInterface = defaultInterface;
            }

            if (usedInterface != null) {
                AtlasLog.d(TAG, "Found Hotspot network: " + usedInterface.getName());
                for (Enumeration<InetAddress> addresses = usedInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();
                    boolean isIPV4 = address.getHostAddress().indexOf(':') == -1;
                    if (isIPV4 && !address.isLoopbackAddress()) {
                        AtlasLog.d(TAG, "Hotspot network address: " + address);
                        return address;
                    }
                }
            }
        } catch (SocketException error) {
            AtlasLog.w(TAG, "Cannot use connection in hotspot mode : " + error.getMessage());
        }
        return null;
    }
}
