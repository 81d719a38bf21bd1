package com.zentetor.flirsdk.instrument.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.BorescopeCamera;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentLocator;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * The task of  locating {@link CameraInstrument} using network services and alert them to the user
 * <p>
 * This version handles Hotspot mode as well.
 */
public class CameraLocatingTask extends Thread {
    /** Service type */
    private static final String TYPE = "_flir-ircam._tcp.local.";
    /** Android device name */
    private static final String ANDROID_DEVICE_TAG = "Android";

    /** Magic string confirming presence of the borescope camera web interface */
    private static final String BORESCOPE_HEADER = "<title>Wifi Camera</title>";

    /** Multicast lock tag */
    private static final String FLIR_MULTICAST_LOCK_TAG = "FlirDNSLock";

    /** Default android hotspot interface */
    private static final String HOTSPOT_NETWORKINTERFACE_NAME_DEFAULT = "wl0.1";

    /** An additional android hotspot interface */
    private static final String HOTSPOT_NETWORKINTERFACE_NAME_ALT = "wlan0";

    /** Another alternative android hotspot interface. */
    private static final String HOTSPOT_NETWORKINTERFACE_NAME_ALT_2 = "swlan0";

    /** Android hotspot ip address */
    private static final String ANDROID_DEVICE_HOTSPOT_IP = "192.168.1.1";

    /** How many milliseconds to wait for a single ping in the subnet sweep */
    private static final int PROCESS_PING_TIME = 1000;

    /**
     * Number of threads we'll use in our ping sweep; the 256 addresses of the subnet
     * are divided evenly between them.
     */
    private static final int PROCESS_MAX_THREADS = 16;

    /** How many milliseconds to wait before checking the reachable cameras again */
    private static final int ARP_REFRESH_TIME = PROCESS_PING_TIME * 2;

    /** How many milliseconds to wait before pinging the subnet again */
    private static final int PING_REFRESH_TIME = 16000;

    /** The logging tag used by this class with com.zentetor.flirsdk.tools.Log */
    private static final String TAG = "CameraLocatingTask";

    /**
     * A queue to execute tasks as new cameras are discovered
     */
    private final ExecutorService mNewCameraQueue = Executors.newSingleThreadExecutor();

    /** Service listener, responsible for adding services found over DNS. */
    private final ServiceListener mNetworkServiceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            CameraInstrument connectedCamera = getConnectedCamera();

            // If no connected camera, or same camera is connected - show reconnected dialog
            if (!mDcDialogDismissed && (connectedCamera == null || connectedCamera.getDefaultName().equals(event.getName()))) {
                mLocator.getNetworkEventInterface().onInstrumentReconnect();
                // Clearing mWasDcSet means the next missing lookup in runBonjour takes the
                // rediscovery path again instead of showing the dialog.
                mWasDcSet = false;
            }

            // Read the field once. identifyMode can set mJmdns to null from the search thread, so
            // a local copy avoids a null between the test and the call.
            JmDNS localJmDns = mJmdns;
            if (localJmDns != null) {
                localJmDns.requestServiceInfo(event.getType(), event.getName(), true);
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            // do nothing
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = null;
            try {
                info = event.getInfo();
                String[] addresses = info.getHostAddresses();
                // If we didn't get good information from the resolver, then we're not going to be able to act on it.
                if (null != addresses && addresses.length > 0) {
                    final NetworkCamera addedCamera = new NetworkCamera(mContext, info);
                    InstrumentManager manager = getInstrumentManager();
                    // Only a newly added camera is announced. A repeated resolve for a known
                    // camera does nothing.
                    if (manager != null && manager.add(addedCamera)) {
                        mLocator.getNetworkEventInterface().onInstrumentFound(addedCamera);
                        InetAddress address = InetAddress.getByName(addresses[0]);
                        // Blocks this callback for up to PING_REFRESH_TIME (16 s); the boolean
                        // result is discarded.
                        address.isReachable(PING_REFRESH_TIME);
                    }
                }
            } catch (Throwable t) {
                // Any failure, including a malformed address, is logged and swallowed so it never
                // propagates into the JmDNS callback thread.
                Log.w(TAG, "Exception adding device @ serviceResolved : " + t.getMessage());
            }
        }
    };

    private JmDNS mJmdns;

    private WifiManager.MulticastLock mLock;

    /** Locator parent */
    private InstrumentLocator mLocator;

    /** Wi-Fi mManager */
    private WifiManager mWifiManager;

    /** True if we are still loking for {@link CameraInstrument}s */
    private volatile boolean mIsSearchActive = false;

    /** True once the task has been asked to stop */
    private volatile boolean mIsStopRequested = false;

    /** True is hotspot mode is enabled */
    private boolean mIsHotspotMode = false;

    /** Current connected SSID */
    private String mSsid;

    /** Application context */
    private Context mContext;

    /** Was DC dialog yet shown or not. (Lost Service AlertDialog) */
    private boolean mWasDcSet;

    /** True if DC dialog was dismissed by the user */
    private boolean mDcDialogDismissed;

    /**
     * CameraLocatingTask constructor.
     *
     * @param locator Parent
     */
    public CameraLocatingTask(InstrumentLocator locator) {
        mLocator = locator;
        InstrumentManagingApplication application = InstrumentManagingApplication.getInstrumentApplication();
        mWifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        mContext = application;
        // Daemon thread, so it does not keep the JVM from exiting.
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY);
    }

    private void checkExistingCameras() {
        InstrumentManager connectedCamerasPool = getInstrumentManager();
        if (null != connectedCamerasPool) {

            // Work backwards from the last one on the list, checking to see if they're still there.
            int i = connectedCamerasPool.getCount() - 1;
            for (; 0 <= i; i--) {
                Instrument camera = connectedCamerasPool.getInstrumentAt(i);
                if (camera instanceof NetworkCamera) {
                    // mJmdns is non-null here because this method is only called from
                    // locateServices after that check.
                    final ServiceInfo serviceInfo = mJmdns.getServiceInfo(TYPE, camera.getDefaultName());
                    // Remove cameras that didn't reply on this network, except the connected one.
                    if (null == serviceInfo && !camera.equals(getConnectedCamera())) {
                        // Listeners hear about a loss only when the remove actually happened.
                        if (connectedCamerasPool.remove(camera)) {
                            mLocator.getNetworkEventInterface().onInstrumentLost(camera);
                        }
                    }
                }
            }
        }
    }

    private boolean checkNetworkGateway(DhcpInfo info) {
        // Only query the gateway when the network has no DNS servers.
        boolean result = false;
        // Both DNS entries being zero means DHCP handed out no DNS server. That is the only case
        // this probe covers; on any other network it returns false without I/O.
        if (0 == info.dns1 && 0 == info.dns2) {
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(TAG);
            try {
                // Send a GET request to the Borescope root.
                HttpGet getRequest = new HttpGet(URI.create(String.format("http://%s/", Formatter.formatIpAddress(info.gateway))));

                // Gather the response.
                HttpResponse response = httpClient.execute(getRequest);

                // Parse the stream.
                InputStream responseStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

                // Read through until you find the expected title header.
                String line = reader.readLine();
                while (null != line) {
                    if (line.contains(BORESCOPE_HEADER)) {
                        // The first line containing the title is enough; the rest of the page is
                        // not read.
                        result = true;
                        break;
                    }
                    line = reader.readLine();
                }

                responseStream.close();
                response.getEntity().consumeContent();

            } catch (HttpHostConnectException error) {
                Log.w(TAG, "Cannot find route to host!");
            } catch (ConnectTimeoutException error) {
                // This is possible if no device is found at that address for the set timeout.
                Log.w(TAG, "Timeout, when trying to connect!");
            } catch (Exception error) {
                if (Log.WARN) {
                    Log.w(TAG, "Exception getting response from borescope : " + error.getMessage());
                }
            } finally {
                // Runs on every path, including the logged exceptions.
                httpClient.close();
            }
        }
        return result;
    }

    /**
     * Remove all cameras from the list if they are older than a certain age, and adjust the UI
     *
     * @param maxAge maximum age, in milliseconds
     */
    private void clearWiFiCameras(long maxAge) {
        InstrumentManager connectedCamerasTable = getInstrumentManager();
        if (connectedCamerasTable != null) {
            connectedCamerasTable.clearOldCameras(maxAge, mLocator.getNetworkEventInterface());
        }
    }

    /**
     * Check for all reachable cameras and add them to the model
     */
    private void createHotspotCameras(Map<String, String> ipaddresses) {
        Log.entry(TAG, "createHotspotCameras()");

        InetAddress hotspotAddress = getHotspotAddress();

        InstrumentManager instruments = getInstrumentManager();
        if (null != instruments) {
            // First prune all devices that are no longer reachable, except the connected one
            for (int i = instruments.getCount() - 1; i >= 0; i--) {
                Instrument instr = instruments.getInstrumentAt(i);
                if (instr instanceof NetworkCamera && !instr.equals(getConnectedCamera())) {
                    NetworkCamera cam = ((NetworkCamera) instr);
                    // A camera is dropped if its address is absent from the map or it does not
                    // answer within ARP_REFRESH_TIME (2 s). Each check can block that long.
                    if (!ipaddresses.containsKey(cam.getAddress()) || !isCameraReachable(cam)) {
                        if (instruments.remove(cam)) {
                            mLocator.getNetworkEventInterface().onInstrumentLost(cam);
                            // Removing the address from the caller's map keeps the second pass
                            // from re-adding the camera just dropped, so the map must be mutable.
                            ipaddresses.remove(cam.getAddress());
                            Log.v(TAG, "Camera " + cam.getAddress() + " NOT connected");
                        }
                    }

                }
            }
        }

        // Second, automatically add devices that are reachable, and match valid subnet of Hotspot network
        if (null == hotspotAddress) {
            Log.e(TAG, "Hotspot address is not available.");
        } else {//OK to add cameras
            for (Map.Entry<String, String> ipaddr : ipaddresses.entrySet()) {
                String key = ipaddr.getKey();
                String value = ipaddr.getValue();

                // Make sure this is a compatible device.
                String hotspotIp = hotspotAddress.getHostAddress();
                String subnet = null;
                int lastIndexOf = hotspotIp.lastIndexOf('.');
                if (lastIndexOf > 0 && hotspotIp.length() > lastIndexOf) {
                    subnet = hotspotIp.substring(0, lastIndexOf);
                }

                if (key.startsWith(subnet)) {
                    NetworkCamera newCamera = new NetworkCamera(mContext, value, key);
                    // Make sure it isn't already in the list.
                    if (null != instruments && isCameraReachable(newCamera)) {
                        if (instruments.contains(newCamera)) {
                            instruments.touch(newCamera);
                        } else if (!mNewCameraQueue.isShutdown()) {
                            Log.d(TAG, "Camera " + newCamera.getAddress() + " connected");
                            // The single-thread queue runs AddCameraTask off this thread, one
                            // camera at a time.
                            mNewCameraQueue.execute(new AddCameraTask(newCamera, instruments, mLocator.getNetworkEventInterface()));
                        }
                    }
                }

            }
        }
    }

    //Handles clearing out the camera if it disappears from the network (is not reachable).
    private void disconnectMissingHsCamera(CameraInstrument instr) {
        // A null or non-network camera is ignored, so callers may pass getConnectedCamera()
        // unchecked.
        if (instr instanceof NetworkCamera) {

            if (!mIsHotspotMode) {// This could happen when exiting Hotspot mode
                //Just throw it out.
                instr.disconnect();
            } else {//We were in hotspot mode, and stopping it.
                // In hotspot mode the camera is kept. It is only reported as not responding, and
                // only if a 2 s ping fails.
                boolean isIPStillHere = isCameraReachable((NetworkCamera) instr);
                // If we can't ping it, report it as not responding
                if (!isIPStillHere) {
                    mLocator.getNetworkEventInterface().onInstrumentNotResponding(instr);
                }
            }
        }
    }

    private CameraInstrument getConnectedCamera() {
        InstrumentManager cameras = getInstrumentManager();
        if (cameras != null) {
            return cameras.getConnectedCamera();
        } else {
            return null;
        }
    }

    /**
     * Return the InetAddress of the Hotspot network interface, swlan0, wlan0 or wl0.1
     *
     * @return the IPv4 address of the interface, or null if none is found
     */
    public static InetAddress getHotspotAddress() {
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

            // Preference is swlan0, then wlan0, then wl0.1, regardless of the order the system
            // lists the interfaces.
            NetworkInterface usedInterface = null;
            // If both default and alt interfaces are present, prefer
            // the alt interface.
            if (alt2Interface != null) {
                usedInterface = alt2Interface;
            } else if (altInterface != null) {
                usedInterface = altInterface;
            } else if (defaultInterface != null) {
                usedInterface = defaultInterface;
            }

            if (usedInterface != null) {
                Log.d(TAG, "Found Hotspot network: " + usedInterface.getName());
                // Check for IPv4 address.
                for (Enumeration<InetAddress> addresses = usedInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();
                    // An address counts as IPv4 when its text has no colon. The first such
                    // non-loopback address wins.
                    boolean isIPV4 = address.getHostAddress().indexOf(':') == -1;
                    if (isIPV4 && !address.isLoopbackAddress()) {
                        Log.d(TAG, "Hotspot network address: " + address);
                        return address;
                    }
                }
            }
        } catch (SocketException error) {
            Log.w(TAG, "Cannot use connection in hotspot mode : " + error.getMessage());
        }
        return null;
    }

    private InstrumentManager getInstrumentManager() {
        InstrumentManagingApplication application = InstrumentManagingApplication.getInstrumentApplication();
        return application.getInstrumentManager();
    }

    /**
     * Get the local IPv4 address of the android device
     *
     * @return The Inet4Address
     * @throws java.net.UnknownHostException Should never happen
     */
    private InetAddress getLocalIpAddress() throws UnknownHostException {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int intaddr = wifiInfo.getIpAddress();
        // getIpAddress holds the first octet in the low byte, so bytes are taken low to high:
        // 0x0201A8C0 becomes 192.168.1.2.
        byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
        return InetAddress.getByAddress(byteaddr);
    }

    /**
     * Get current SSID
     *
     * @return the current SSID
     */
    private String getSSID() {
        try {
            if (null != mWifiManager) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if (null != wifiInfo) {
                    return wifiInfo.getSSID();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get SSID", e);
        }
        // An empty string covers no manager, no connection info or a failure. This differs from
        // mSsid being null, which means no Wi-Fi at all.
        return "";
    }

    /**
     * Check current conectivity mode (Hotspot or WiFi)
     */
    private void identifyMode() {
        // The previous mode and SSID are kept to detect a network change below.
        boolean oldMode = mIsHotspotMode;
        String oldSsid = mSsid;
        try {
            mIsHotspotMode = isHotspotRunning();
        } catch (Exception e) {
            mIsHotspotMode = false;
            Log.w(TAG, "FLIR: Unable to identify hotspot mode : " + e.getMessage());
        }

        if (mIsHotspotMode) {// Hotspot detection is successful
            // Hotspot mode uses a fixed resource name as its SSID, so switching to or from hotspot
            // counts as a change.
            mSsid = mContext.getString(AppResources.string.wifi_name_local_hotspot);
        } else {// Normal mode - Connected to Wi-Fi
            if (isWiFiConnected()) {
                mSsid = getSSID();
            } else {//Not on hotspot and not connected to Wi-Fi
                // This runs on every pass while offline, not only on the transition.
                clearWiFiCameras(0);
                mSsid = null;
            }
        }

        // A change is a mode flip, any differing SSID, or null to non-null. Non-null to null is
        // caught by equals(null) returning false.
        if (oldMode != mIsHotspotMode || (oldSsid != null && !oldSsid.equals(mSsid)) || (oldSsid == null && mSsid != null)) {
            // If Hotspot mode has changed or SSID has changed - clean the cameras list and drop JmDNS
            clearWiFiCameras(0);
            mLocator.getNetworkEventInterface().onNetworkChanged(mSsid == null ? "" : mSsid);
            // The listener is removed before the reference is dropped, so the old instance stops
            // adding cameras from the previous network. The next locateServices builds a new one.
            if (mJmdns != null) {
                mJmdns.removeServiceListener(TYPE, mNetworkServiceListener);
                closeJmdns(mJmdns);
            }
            mJmdns = null;
        }
    }

    /**
     * Check if camera is reachable
     *
     * @param cam {@link NetworkCamera} device
     * @return true if camera is reachable
     */
    private boolean isCameraReachable(NetworkCamera cam) {
        try {
            InetAddress cameraAddress = InetAddress.getByName(cam.getAddress());
            // Waits up to ARP_REFRESH_TIME (2 s). An unresolvable host or any I/O error counts as
            // unreachable.
            return cameraAddress.isReachable(ARP_REFRESH_TIME);
        } catch (IOException e) {
            return false;
        }
    }

    /** This method is used to check if Wi-Fi hotspot is on.
     * isWifiApEnabled is not part of the public API, so it is called via reflection.
     * @return true if Wi-Fi hotspot is on
     * @throws Exception if any unexpected error occurred
     */
    private boolean isHotspotRunning() throws Exception {

        try {
            // Any failure here, including a null result breaking the unboxing, falls back to
            // scanning interfaces.
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(mWifiManager);
        } catch (Throwable e) {
            Log.w(TAG, "FLIR: isWifiApEnabled failed, using fallback method");
        }

        return isHotspotRunningNameMatching();
    }

    private boolean isHotspotRunningNameMatching() throws Exception {
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); null != interfaces && interfaces.hasMoreElements(); ) {
                NetworkInterface intf = interfaces.nextElement();

                // Only interfaces that are up, non-virtual, non-loopback and not point-to-point
                // are checked.
                if (intf.isLoopback() || !intf.isUp() || intf.isVirtual() || intf.isPointToPoint()) {
                    continue;
                }

                for (InterfaceAddress i : intf.getInterfaceAddresses()) {
                    if (i.getAddress() != null && ANDROID_DEVICE_HOTSPOT_IP.equals(i.getAddress().getHostAddress())) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "Error configuring hotspot : " + e.getMessage());
            // Wrapped so that identifyMode's catch treats it as not being in hotspot mode.
            throw new Exception("FLIR: Unexpected error!", e);
        }

        return false;
    }

    /**
     * Check if Wi-Fi is connected
     *
     * @return true if Wi-Fi is connected
     */
    private boolean isWiFiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = null;
        if (connectivityManager != null) {
            // Only the Wi-Fi network type is queried, so other connections give false.
            activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Locate all active {@link CameraInstrument} on the same subnet as device
     */
    private void locateServices() {

        // Work on a local copy and publish it to mJmdns only once it exists. If creation fails,
        // nothing else happens this pass and the next loop retries.
        JmDNS localJmDns = mJmdns;
        try {
            if (null == localJmDns) {
                try {
                    localJmDns = JmDNS.create(getLocalIpAddress(), ANDROID_DEVICE_TAG);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to create default JmDNS, try localIP : " + ex.getMessage());
                }
            }

            //At this point, see if we have a JmDNS object to work with.
            if (null != localJmDns) {
                // Only an existing instance has a service cache to compare against. On a freshly
                // created one, every camera would look missing.
                if (null != mJmdns) {
                    checkExistingCameras();
                }
                mJmdns = localJmDns;
                DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();

                // See if we have a borescope camera connected.
                InstrumentManager connectedCamerasPool = getInstrumentManager();
                if (null != connectedCamerasPool) {
                    // While a borescope is connected, the list is not scanned for one and the
                    // gateway is not probed.
                    BorescopeCamera borescopeCamera = connectedCamerasPool.getConnectedBorescope();
                    if (null == borescopeCamera) {
                        // Otherwise see if one is in the list of cameras.
                        boolean foundBorescope = false;
                        for (int i = 0; i < connectedCamerasPool.getCount(); i++) {
                            Instrument instrument = connectedCamerasPool.getInstrumentAt(i);
                            if (instrument instanceof BorescopeCamera) {
                                borescopeCamera = (BorescopeCamera) instrument;
                                foundBorescope = true;
                                break;
                            }
                        }
                        if (foundBorescope) {
                            // A borescope already in the list is only touched; the gateway is not
                            // probed again.
                            connectedCamerasPool.touch(borescopeCamera);
                        } else if (mIsSearchActive) {
                            // Look for a borescope as well through an HTTP request to the gateway.
                            boolean isBorescopePresent = checkNetworkGateway(dhcpInfo);
                            if (isBorescopePresent) {
                                // Then add a Borescope
                                BorescopeCamera borescope = new BorescopeCamera(mContext, Formatter.formatIpAddress(dhcpInfo.gateway));
                                if (connectedCamerasPool.add(borescope)) {
                                    mLocator.getNetworkEventInterface().onInstrumentFound(borescope);
                                }
                            }
                        }
                    }
                }
                // Removing and then adding keeps the listener registered exactly once when this
                // runs repeatedly on the same instance.
                localJmDns.removeServiceListener(TYPE, mNetworkServiceListener);
                localJmDns.addServiceListener(TYPE, mNetworkServiceListener);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception creating JmDNS : " + ex.getMessage());
        }
    }

    /** Ping all known Android Hotspot network Ip addresses with a single shot ping */
    private void pingAll(InetAddress ipaddr) {
        // getHotspotAddress only returns IPv4 addresses, so addr has four bytes.
        byte[] addr = ipaddr.getAddress();

        // This can take a bit of time depending on the system configuration and the number of threads PROCESS_MAX_THREADS is set to.
        if (mIsSearchActive && mIsHotspotMode) {
            for (int i = 0; i < PROCESS_MAX_THREADS; i++) {
                // This ugliness is to "fairly divide" the set into a number of sections.
                int min = i == 0 ? 1 : i * 256 / PROCESS_MAX_THREADS;
                final int max = (i + 1) * 256 / PROCESS_MAX_THREADS;
                // Threads are started and not kept. pingAll returns at once, and each thread ends
                // on its own after at most 16 probes of 1 s.
                new Thread() {
                    @Override
                    public void run() {
                        for (int i = min; i < max; i++) {

                            if (i >= 255) {
                                break;
                            }

                            // Stop if a camera shows up.
                            if (null != getConnectedCamera()) {
                                break;
                            }

                            // Don't ping our ip address.
                            if (i == (addr[3] & 0xff)) {
                                continue;
                            }

                            try {
                                // Failures are ignored so that one bad address does not end this
                                // thread's range.
                                InetAddress ia = InetAddress.getByAddress(new byte[]{(byte) (addr[0] & 0xff), (byte) (addr[1] & 0xff), (byte) (addr[2] & 0xff), (byte) (i & 0xff)});
                                ia.isReachable(PROCESS_PING_TIME);
                            } catch (IOException | IllegalArgumentException ex) {
                                // This is expected :-/
                            }
                        }

                    }
                }.start();
            }
        }
    }

    private void runBonjour() {
        // Creates and acquires the multicast lock only once. It is released only when run() ends.
        setupMulticastLock();
        // true means no disconnect dialog is showing.
        mDcDialogDismissed = true;
        // Exits when the search stops or identifyMode detects hotspot mode; run() then takes the
        // hotspot path.
        while (mIsSearchActive && !mIsHotspotMode) {
            CameraInstrument connectedInstrument = getConnectedCamera();

            if (isWiFiConnected()) {// Device is connected to Wi-Fi. Try to discover cameras (bonjour)
                if (connectedInstrument instanceof NetworkCamera) {
                    if (mJmdns == null) {// First run
                        locateServices();
                    } else {// Not first run, check if default name of ConnectedCamera was found in the list of services
                        String defName = connectedInstrument.getDefaultName();
                        ServiceInfo connectedCameraInfo = mJmdns.getServiceInfo(TYPE, defName);

                        if (connectedCameraInfo == null) {// Camera is not available this time
                            // The first miss rebuilds discovery. Later misses only reopen the
                            // dialog when it was dismissed, so dialogs are not stacked.
                            if (mWasDcSet) {
                                if (mDcDialogDismissed) {// DC was already handled and the dialog was dismissed - show it again
                                    showDcDialog();
                                }
                            } else {//First time DC - Re-discover cameras on the new wi-fi network
                                identifyMode();
                                // Forced even if identifyMode kept the instance, so locateServices
                                // creates a fresh JmDNS.
                                closeJmdns(mJmdns);
                                mJmdns = null;
                                locateServices();
                                mWasDcSet = true;// DC was set. next time cameras are loaded, show reconnect dialog
                            }
                        } else {// Connected camera is available
                            if (!mDcDialogDismissed) {// If DC dialog is opened, just close it
                                mLocator.getNetworkEventInterface().onInstrumentReconnect();
                                mWasDcSet = false;
                            }
                            // Cleared in both branches, since a found camera resets the disconnect
                            // sequence.
                            mWasDcSet = false;
                            mDcDialogDismissed = true;
                        }
                    }
                } else {//ConnectedInstrument is null or not "NetworkCamera" instance
                    identifyMode();// Check for Hotspot mode, reset the cameras list etc.
                    locateServices(); // Search for the new camera at maybe new wi-fi network
                    mDcDialogDismissed = true;
                }
            } else {// Device is NOT connected to Wi-Fi
                identifyMode();// Check for Hotspot mode, reset the cameras list etc.
                if (connectedInstrument instanceof NetworkCamera) {
                    // Shown only if no dialog is already open and the device did not just switch
                    // to hotspot.
                    if (mDcDialogDismissed && !mIsHotspotMode) {
                        showDcDialog();
                    }
                }
            }
            // Sleep for some time, then run our loop again
            Utils.sleep(InstrumentLocator.SERVICE_LOCATOR_REFRESH_TIME);
        }

        CameraInstrument connectedCamera = getConnectedCamera();
        try {
            // Leaving for hotspot mode drops a camera that is still connected. Failures are
            // ignored so run() continues.
            if (mIsHotspotMode && connectedCamera != null) {//Just dc connected camera
                connectedCamera.disconnect();
            }
        } catch (Exception e) {
            // ignore
        }

    }



    /**
     * Executes the search in hotspot mode.
     */
    private void runHotspot() {
        Log.entry(TAG, "runHotspot()");
        //reset active flag
        mIsSearchActive = true;
        if (mIsStopRequested) {
            mIsSearchActive = false;
        }

        InetAddress hotspotAddress = getHotspotAddress();
        if (hotspotAddress != null) {
            createHotspotCameras(InstrumentLocator.getConnectedIPs());
            CameraInstrument connectedCamera;
            // Recreate the ping-based camera list until we connect to a camera, or the search stops.

            while (true) {
                connectedCamera = getConnectedCamera();
                // Stops when the search ends, when hotspot mode is left, or once any camera is
                // connected.
                if (!mIsSearchActive || !mIsHotspotMode || null != connectedCamera) {
                    break;
                }
                identifyMode();
                pingAll(hotspotAddress);
                long timePassed = 0;
                // Refreshes every ARP_REFRESH_TIME. timePassed runs 0, 2000 … 16000 inclusive, so
                // that is 9 passes, about 18 s plus check time, between ping sweeps.
                while (timePassed <= PING_REFRESH_TIME && mIsSearchActive && mIsHotspotMode) {
                    createHotspotCameras(InstrumentLocator.getConnectedIPs());
                    Utils.sleep(ARP_REFRESH_TIME);
                    timePassed += ARP_REFRESH_TIME;
                }
            }
            //if the camera is connected at this point, we check its status. It might have been disconnected manually by the user.
            Log.i(TAG, "checking camera connection after disabling hot-spot");
            // connectedCamera is null when the loop ended without a connection;
            // disconnectMissingHsCamera ignores that.
            disconnectMissingHsCamera(connectedCamera);
        }

        Log.exit(TAG, "runHotspot()");
    }

    private void setupMulticastLock() {
        if (null == mLock) {
            mLock = mWifiManager.createMulticastLock(FLIR_MULTICAST_LOCK_TAG);
            // Reference counted, so the single acquire is matched by the single release at the end
            // of run().
            mLock.setReferenceCounted(true);
            mLock.acquire();
            mIsSearchActive = true;
            if (mIsStopRequested) {
                mIsSearchActive = false;
            }
        }
    }

    private void closeJmdns(JmDNS jmdns) {
        if (jmdns == null) {
            return;
        }
        try {
            jmdns.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close JmDNS : " + e.getMessage());
        }
    }

    private void showDcDialog() {
        Log.i(TAG, "Disconnecting camera : " + getConnectedCamera());
        // Marked as showing before the UI is told, so the loop won't reopen the dialog on the next
        // pass.
        mDcDialogDismissed = false;
        mLocator.getNetworkEventInterface().onInstrumentNotResponding(getConnectedCamera());
    }

    /**
     * Query the current SSID
     *
     * @return SSID or null if none
     */
    public String getSsid() {
        return mSsid;
    }

    @Override
    public void interrupt() {
        // The flags are set first so loops exit at their next check. Shutting down the queue
        // means no AddCameraTask is queued afterwards.
        mIsStopRequested = true;
        mIsSearchActive = false;
        mNewCameraQueue.shutdown();
        super.interrupt();
    }

    @Override
    public void run() {
        Log.entry(TAG, "run()");

        // At the start of this thread, assume that the model is out of date and force a cleanup
        clearWiFiCameras(0);

        // search loop
        while (true) {
            // get Hotspot status
            identifyMode();

            if (mIsHotspotMode) {
                // Hotspot is on - find all cameras matching ip range and try to connect
                runHotspot();
                CameraInstrument connectedCamera = getConnectedCamera();
                Log.i(TAG, "checking camera connection after running scan");
                disconnectMissingHsCamera(connectedCamera);

            } else {// Hotspot is off
                try {
                    runBonjour();
                } catch (UnsupportedOperationException error) {
                    // Discovery is not supported on this network
                    Log.w(TAG, "Cannot perform discovery on this network!");
                    // Ends the whole task; the multicast lock is still released below.
                    break;
                }
            }

            // Sleep for some time, then run our loop again
            Utils.sleep(2000);

            // If we exited from a cycle, make sure that we won't continue
            if (!mIsSearchActive) {
                break;
            }
        }

        closeJmdns(mJmdns);
        mJmdns = null;

        // mLock is non-null only if runBonjour ran. Runs spent entirely in hotspot mode never take
        // the lock.
        if (null != mLock) {
            try {
                mLock.release();
            } catch (RuntimeException ex) {
                // No big deal if it fails; the reference is dropped below.
            } finally {
                mLock = null;
            }
        }
        Log.exit(TAG, "run()");
    }

}
