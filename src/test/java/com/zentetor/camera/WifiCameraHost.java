package com.zentetor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of the stand-in Wi-Fi camera, for the start command (-Dcamera=NAME) and the
 * tests: switches the camera on at 127.0.0.1 with the app's palettes in its storage, and has
 * Robolectric's Wi-Fi report a connection on the camera's network (SSID, address, DHCP).
 */
public class WifiCameraHost {

    public static final String ADDRESS = "127.0.0.1";
    public static final String SSID = "Site network";

    public static WifiCamera start(String name) throws Exception {
        joinWifi(SSID, 0x0100007F);
        return WifiCamera.start(name, ADDRESS, storage());
    }

    /** @return a new storage folder of a stand-in camera, with the app's palettes */
    public static File storage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File storage = Files.createTempDirectory("camera").toFile();
        File palettes = new File(storage, "FlashFS/system");
        palettes.mkdirs();
        new File(storage, WifiCamera.IMAGES).mkdirs();
        for (String palette : app.getAssets().list("palettes")) {
            try (InputStream in = app.getAssets().open("palettes/" + palette)) {
                Files.copy(in, new File(palettes, palette).toPath());
            }
        }
        return storage;
    }

    /**
     * Has Robolectric's Wi-Fi report a connection to the network SSID: at 127.0.0.1, the DHCP
     * gateway 127.0.0.1, with the DNS server dns (0 for none, as on a borescope's network).
     */
    public static void joinWifi(String ssid, int dns) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ADDRESS));
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = 0x0100007F;
        dhcp.dns1 = dns;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }
}
