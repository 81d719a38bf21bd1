package com.zentetor.camera;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for a Wi-Fi thermal camera (a device): it announces itself over mDNS as the app's
 * discovery looks for it (service type _flir-ircam._tcp.local., TXT "ID" = the camera type
 * T6X0, a camera whose file server is FTP), through JmDNS on its address, and keeps its resource
 * tree (CameraResources) for the one client session the native camera library opens; the
 * Robolectric shadows of that library (ShadowNetworkCamera, ShadowCameraInstrument,
 * ShadowCameraSubscriptionManager, ShadowWindowsCameraStreamController) find it by its address.
 * Its storage is a local folder: palettes in FlashFS/system/, images in FlashFS/DCIM/100_FLIR/;
 * its file server serves it as the camera's does, anonymous FTP on port 21 of its address (Apache
 * FtpServer).
 */
public class WifiCamera {

    public static final String SERVICE_TYPE = "_flir-ircam._tcp.local.";
    public static final String NETWORK_ID = "T6X0";
    /** The camera's OS image name, which the app maps to its camera type. */
    public static final String OS_IMAGE = "PICO";
    /** Where the camera stores its images, on its FTP server. */
    public static final String IMAGES = "/FlashFS/DCIM/100_FLIR/";

    private static final Map<String, WifiCamera> sCameras = new ConcurrentHashMap<>();

    public final String name;
    public final String address;
    public final File storage;
    public final CameraResources resources;
    private final JmDNS mJmdns;
    private final FtpServer mFtp;
    private boolean mInSession;

    private WifiCamera(String name, String address, File storage) throws IOException {
        this.name = name;
        this.address = address;
        this.storage = storage;
        resources = new CameraResources(name, OS_IMAGE, storage);
        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address);
        listener.setPort(21);
        ftp.addListener("default", listener.createListener());
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setAnonymousLoginEnabled(true);
        ftp.setConnectionConfig(connections.createConnectionConfig());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(storage.getAbsolutePath());
        anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
        try {
            ftp.getUserManager().save(anonymous);
            mFtp = ftp.createServer();
            mFtp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        mJmdns = JmDNS.create(InetAddress.getByName(address), "camera");
        Map<String, String> txt = new HashMap<>();
        txt.put("ID", NETWORK_ID);
        txt.put("SN", resources.getString(".version.product.serial"));
        mJmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, 80, 0, 0, txt));
    }

    /**
     * Switches a camera on at the address (of this machine) and announces it.
     *
     * @param storage the camera's storage folder
     */
    public static WifiCamera start(String name, String address, File storage) throws IOException {
        WifiCamera camera = new WifiCamera(name, address, storage);
        sCameras.put(address, camera);
        return camera;
    }

    /** @return the camera switched on at the address, or null */
    public static WifiCamera at(String address) {
        return address == null ? null : sCameras.get(address);
    }

    /** Switches the camera off: it stops answering and its announcement goes. */
    public void stop() {
        sCameras.remove(address, this);
        closeSession();
        mFtp.stop();
        try {
            mJmdns.close();
        } catch (IOException e) {
            // switched off anyway
        }
    }

    /** @return 0 for a session opened, 0xfffe while another client holds one */
    public synchronized int openSession() {
        if (mInSession) {
            return 0xfffe;
        }
        mInSession = true;
        return 0;
    }

    public synchronized boolean inSession() {
        return mInSession;
    }

    public synchronized void closeSession() {
        mInSession = false;
        resources.unsubscribeAll();
    }
}
