package com.zentetor.atlas.live.discovery;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceType;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkDeviceInfo;
import com.zentetor.atlas.log.AtlasLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class performing Wi-Fi devices autodiscovery when device works as a hotspot.
 * It uses internal file /proc/net/arp to collect list of active connections and runs ping command for every possible address
 * to get all local addresses.
 * In this version devices found in /proc/net/arp may be verified using ping before they are reported.
 *
 */

@SuppressWarnings("MissingPermission")
class DiscoveryWorkerWifiHotspotOptimized {

    private static final String TAG = DiscoveryWorkerWifiHotspotOptimized.class.getSimpleName();

    // List of core filters we need for Self Discovery
    private static final String FLIR_MAC_ADDRESS_MASK = "..:..:..:..:..:..";
    private static final String FLIR_MAC_ADDRESS_EMPTY = "00:00:00:00:00:00";
    private static final String FLIR_MAC_ADDRESS_FILTER = null;

    // Waiting between connection list readings: number of sleeps and duration of a single sleep
    private static final int ARP_REFRESH_COUNT = 20;
    private static final int ARP_REFRESH_DURATION = 500;

    private static final int PING_PROCESS_MAX_THREADS = 16;
    private static final int PING_PROCESS_SLEEP_TIME = 100;

    private static final String COMMAND_PING = "ping -c ";
    private static final String FILE_ARP = "/proc/net/arp";

    // Managing connection interface type used on this worker
    private static final ConnectionInterface INTERFACE_TYPE = ConnectionInterface.NETWORK;

    // Callback used to report discovery results
    private final OnDiscoveryEventListener mDiscoveryCallback;

    // List of all devices discovered, used to lowering the number of callbacks
    private Map<String, String> mFoundDevices;

    // If true, means that process reading network connections
    // is running (or is going to run - it's used also in the loops as the indicator
    // that we should immediately finish its work).
    private boolean mIsWorkInProgress;

    // Work indicator of running ping threads.
    // Value 0 or smaller means that no pings are working in background
    private int mWorkingPingThreads;

    private final long mMaxDiscoveryTime;
    private Timer mDiscoveryAutoStopTimer;


    /**
     * Standard constructor used to init main parameters
     *
     * @param callback          Callback used to report discovery results
     * @param maxDiscoveryTime  When larger than zero, discovery will be automatically stopped after this time
     */
    public DiscoveryWorkerWifiHotspotOptimized(OnDiscoveryEventListener callback, long maxDiscoveryTime) {
        mDiscoveryCallback = callback;
        mMaxDiscoveryTime = maxDiscoveryTime;

        // Set default value for number of Ping Threads.
        // The value should be positive so busy loop will be started properly
        mWorkingPingThreads = PING_PROCESS_MAX_THREADS;
    }


    /**
     * Canceling auto trigger when it was used
     */
    private void finishDiscoveryAutoStopTimer() {
        if (mDiscoveryAutoStopTimer != null) {
            mDiscoveryAutoStopTimer.cancel();
            mDiscoveryAutoStopTimer.purge();
            mDiscoveryAutoStopTimer = null;
        }
    }


    /**
     * This method simply read cache file from the wifi hotspot in order to see all connected devices
     * <blockquote>cat /proc/net/arp
     * IP address       HW type     Flags       HW address            Mask     Device
     * 192.168.1.94     0x1         0x2         02:00:00:00:00:01     *        wlan0
     * 192.168.1.108    0x1         0x2         02:00:00:00:00:02     *        wlan0
     * 192.168.1.109    0x1         0x2         02:00:00:00:00:03     *        wlan0
     * 192.168.1.37     0x1         0x2         02:00:00:00:00:04     *        wlan0
     * 192.168.1.41     0x1         0x2         02:00:00:00:00:05     *        wlan0
     * 192.168.1.82     0x1         0x0         00:00:00:00:00:00     *        wlan0</blockquote>
     *
     * @param runAlive  If true, each new device is verified with ping before it is reported
     */
    private void getAvailableDevices(boolean runAlive) {
        AtlasLog.d(TAG, "getAvailableDevices()");

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(FILE_ARP));
            String line;

            while (isWorkInProgress() && ((line = br.readLine()) != null)) {
                String[] splitted = line.split(" +");
                if (splitted.length >= 4) {

                    String device_ip = splitted[0];
                    String device_mac = splitted[3];

                    // Check that the MAC address is well-formed and not empty
                    if (device_mac.matches(FLIR_MAC_ADDRESS_MASK)
                            && !device_mac.equals(FLIR_MAC_ADDRESS_EMPTY)) {
                        AtlasLog.d(TAG, "Connection mac: " + device_mac + ", ip: " + device_ip);

                        // Skip addresses outside the hotspot network
                        InetAddress hotspotAddress = WifiHotspotHelper.getHotspotAddress();
                        if (hotspotAddress != null && device_ip.startsWith(hotspotAddress.getHostAddress().substring(0, hotspotAddress.getHostAddress().lastIndexOf('.') + 1))) {
                            if (!wasAlreadyFound(device_ip, device_mac)) {
                                // Verify what we have is "live" or not

                                if (!runAlive || ping(device_ip, 2 ) == 0) {
                                    // Device is still here, report it
                                    // Generate DeviceInfo item, valid for interface network
                                    DeviceType deviceType = DeviceType.IR_CAMERA_WIFI;
                                    if (deviceType == DeviceType.IR_CAMERA_WIFI)
                                        mDiscoveryCallback.onDeviceFound(new NetworkCameraInfo(INTERFACE_TYPE, deviceType, true, device_mac, device_ip));
                                    else
                                        mDiscoveryCallback.onDeviceFound(new NetworkDeviceInfo(INTERFACE_TYPE, deviceType, true, device_mac, device_ip));

                                    mFoundDevices.put(device_ip, device_mac);
                                } else {
                                    AtlasLog.d(TAG, "Device: " + device_ip + " is no longer available");
                                }
                            } else {
                                AtlasLog.d(TAG, "Found device again: " + device_ip);
                            }
                        } else {
                            AtlasLog.d(TAG, "Skip non-local address: " + device_ip);
                        }
                    }
                }
            }
        } catch (IOException e) {
            AtlasLog.e(TAG, "Exception raised while getting connected devices: " + e.getMessage());
        } finally {
            if (br != null) try { br.close(); } catch (Exception ignored){}
        }
    }


    /**
     * Sleeps the given number of times, stopping early when work
     * is no longer in progress
     *
     * @param time  Stop time in milliseconds
     * @param count Number of sleep shots
     */
    private void intervalSleep(int time, int count) {
        for (int i = 0; i < count; i++) {
            if (!isWorkInProgress())
                return;
            sleep(time);
        }
    }


    /**
     * Returns true when discovery is still working.
     *
     * @return true when discovery is still working
     */
    private synchronized boolean isWorkInProgress() {
        return mIsWorkInProgress;
    }


    /**
     * Pings given address. Simple method only checking that shell "ping" command.
     *
     * @param deviceIp  Device to be checked
     */
    private int ping(final String deviceIp) {
        return ping(deviceIp, 1);
    }


    /**
     * Pings given address. Simple method only checking that shell "ping" command.
     *
     * @param deviceIp   Device to be checked
     * @param pingCount  Number of pings send to remote host
     * @return exit value of the ping process, or -1 when it did not finish
     */
    private int ping(final String deviceIp, int pingCount) {

        if (!isWorkInProgress())
            return -1;

        // By default result is negative
        int result = -1;

        // Starting process 'ping' and wait for result
        Process p = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            p = runtime.exec(COMMAND_PING + pingCount + " " + deviceIp);
            int counter = 50;   // 50x100: 5 seconds timeout
            while (result == -1) {
                try {
                    result = p.exitValue();
                } catch (Exception ignored) {
                }
                if (!isWorkInProgress() || --counter <= 0)
                    break;
                sleep(PING_PROCESS_SLEEP_TIME);
            }
        } catch (Exception e) {
            AtlasLog.w(TAG, "Cannot create PING process");
        } finally { // confirm destroying process
            if (p != null) p.destroy();
        }

        return result;
    }


    /**
     * Pings through all possible IP's in sub network (LAN)
     * defined by the host address.
     *
     * @param inetAddress  Host address defining the sub network
     */
    private void pingAll(final InetAddress inetAddress) {
        AtlasLog.d(TAG, ">> pingAll( " + inetAddress + " )");
        final byte[] addressBytes = inetAddress.getAddress();

        if (!isWorkInProgress())
            return;

        // Loop through all IP's in the range 0-255 splitted by number of available threads
        for (int i = 0; i < PING_PROCESS_MAX_THREADS; i++) {
            final int rangeStart = (256 * i) / PING_PROCESS_MAX_THREADS;
            final int rangeEnd = (256 * (i + 1)) / PING_PROCESS_MAX_THREADS;

            // Starting thread
            if (!isWorkInProgress())
                break;

            // Starting ping thread
            Thread t = new Thread(() -> {
                AtlasLog.d(TAG, "Starting 'ping', range: " + rangeStart + "-" + rangeEnd);

                // Just ping (silently) all possible IP addresses
                for (int n = rangeStart; n < rangeEnd; n++) {

                    // Skip network and local address
                    if ((n <= 0) || (n >= 255) || (n == (addressBytes[3] & 0xFF)))
                        continue;

                    // We've got one more ping to verify.
                    // Do not start if user requested exit
                    if (!isWorkInProgress())
                        break;
                    ping((addressBytes[0] & 0xFF) + "."
                            + (addressBytes[1] & 0xFF) + "."
                            + (addressBytes[2] & 0xFF) + "."
                            + n);
                }

                // Mark finished ping
                AtlasLog.d(TAG, "Finished 'ping', range: " + rangeStart + "-" + rangeEnd);
                synchronized (DiscoveryWorkerWifiHotspotOptimized.this) {
                    mWorkingPingThreads--;
                }
            });
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();

            // Limit time between starting ping threads
            sleep(PING_PROCESS_SLEEP_TIME * 2);
        }
        AtlasLog.d(TAG, "<< pingAll()");
    }


    /**
     * Stops execution for given time milliseconds
     *
     * @param time  Stop time in milliseconds
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }


    /**
     * Managing timer that will automatically trigger stopDiscovery
     * after time passed when value defined by mMaxDiscoveryTime is bigger than zero.
     */
    private void triggerAutoDiscoveryStopTimer() {
        mDiscoveryAutoStopTimer = new Timer();
        mDiscoveryAutoStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopDiscovery();
            }
        }, mMaxDiscoveryTime);
    }


    /**
     * Checks whether the device was already found.
     *
     * @param remoteAddress     Address of the remote device
     * @param remoteMacAddress  MAC address of the remote device
     * @return true when this device was already in the list of discovered devices
     */
    private boolean wasAlreadyFound(String remoteAddress, String remoteMacAddress) {
        if (mFoundDevices.isEmpty()) {
            return false;
        } else {
            if (mFoundDevices.containsKey(remoteAddress)) {
                if (remoteMacAddress != null)
                    return remoteMacAddress.equals(mFoundDevices.get(remoteAddress));
                else
                    return mFoundDevices.get(remoteAddress) == null;
            } else {
                return false;
            }
        }
    }


    /**
     * Initiates device detection on Wi-Fi access point without the ping search.
     * <p>
     * Each device found in the connection list is checked for "aliveness"
     * using ping before it is reported.
     * <p>
     * To stop discovery process, just use {@link #stopDiscovery()}.
     */
    public void discoverDevices() {
        discoverDevices(false);
    }


    /**
     * Initiates device detection on Wi-Fi access point.
     * <p>
     * Each device found in the connection list is checked for "aliveness"
     * using ping before it is reported.
     * <p>
     * If runAlive is true, a ping search through the whole sub network is started
     * and the connection list is read again until all ping threads finished.
     * <p>
     * To stop discovery process, just use {@link #stopDiscovery()}.
     */
    @SuppressWarnings("InfiniteLoopStatement")
    public void discoverDevices(boolean runAlive) {
        AtlasLog.i(TAG, "discoverDevices(): Hotspot mode");

        mIsWorkInProgress = true;
        mFoundDevices = new HashMap<>();
        synchronized (this) {
            mWorkingPingThreads = PING_PROCESS_MAX_THREADS;
        }

        // Check if autostop trigger is needed
        if (mMaxDiscoveryTime > 0)
            triggerAutoDiscoveryStopTimer();


        // Trying to get device IP address
        InetAddress inetAddress = WifiHotspotHelper.getHotspotAddress();
        AtlasLog.d(TAG, "Hotspot address: " + inetAddress);

        // Check if we've got proper address
        if (inetAddress == null) {
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, new DiscoveryException(DiscoveryExceptionType.WIFI_CANT_DISCOVER_ON_THIS_NETWORK, "Cannot perform discovery on this network"));

            // Stop the timer silently
            if (mDiscoveryAutoStopTimer != null) {
                mDiscoveryAutoStopTimer.cancel();
                mDiscoveryAutoStopTimer.purge();
            }
        } else {
            AtlasLog.d(TAG, "Hotspot hostAddress: " + inetAddress.getHostAddress());

            byte[] b = inetAddress.getAddress();
            AtlasLog.d(TAG, "Hotspot IP: " + (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF));

            // Run whole search loop
            searchLoop:
            while (true) {
                getAvailableDevices(true);

                // If we must run additional continuous ping search
                if (runAlive) {
                    if (isWorkInProgress()) {
                        AtlasLog.d(TAG, "Hotspot: Start ping search");
                        pingAll(inetAddress);
                    }

                    // Re-read the connections until all ping threads finished
                    do {
                        if (!isWorkInProgress())
                            break searchLoop;
                        intervalSleep(ARP_REFRESH_DURATION, ARP_REFRESH_COUNT);     // 500ms * 20 = 10s
                        getAvailableDevices(false);
                    } while (mWorkingPingThreads > 0);

                    // Sleep once more and refresh data
                    intervalSleep(ARP_REFRESH_DURATION, ARP_REFRESH_COUNT);     // Repeat the same travel
                    getAvailableDevices(false);
                }

                // We've done. Shut-down work
                break;
            }
            finishDiscoveryAutoStopTimer();
            mDiscoveryCallback.onDiscoveryFinished(INTERFACE_TYPE);
        }

        mIsWorkInProgress = false;

    }


    /**
     * Stops discovery process.
     * <p>
     * Note that stopping process may take up some time
     */
    public synchronized void stopDiscovery() {
        AtlasLog.i(TAG, "Stopping discovery...");
        mIsWorkInProgress = false;
    }
}
