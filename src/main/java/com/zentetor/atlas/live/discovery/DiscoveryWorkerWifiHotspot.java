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
 * The DiscoveryWorkerWifiHotspotOptimized is more optimized solution as it works in more efficient way.
 *
 */

@SuppressWarnings("MissingPermission")
class DiscoveryWorkerWifiHotspot {

    private static final String TAG = DiscoveryWorkerWifiHotspot.class.getSimpleName();

    // List of core filters we need for Self Discovery
    private static final String FLIR_MAC_ADDRESS_MASK = "..:..:..:..:..:..";
    private static final String FLIR_MAC_ADDRESS_EMPTY = "00:00:00:00:00:00";
    private static final String FLIR_MAC_ADDRESS_FILTER = null;

    // Sleep time used while waiting for active ping processes
    private static final int PROCESS_LOOP_TIME = 1600;

    // Whe using non-optimized method, pass every 10 seconds and repeat
    private static final int PING_REFRESH_TIME = 10000;
    private static final int ARP_REFRESH_TIME = 2000;

    private static final int PROCESS_MAX_THREADS = 16;
    private static final int PROCESS_SLEEP_TIME = 100;

    private static final String COMMAND_PING = "ping -c 1 ";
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

    // Indicator of active ping processes. When the value is above PROCESS_MAX_THREADS,
    // we should not start new pings.
    private int mActivePings = 0;

    private final long mMaxDiscoveryTime;
    private Timer mDiscoveryAutoStopTimer;


    /**
     * Standard constructor used to init main parameters
     *
     * @param callback          Callback used to report discovery results
     * @param maxDiscoveryTime  When larger than zero, discovery will be automatically stopped after this time
     */
    public DiscoveryWorkerWifiHotspot(OnDiscoveryEventListener callback, long maxDiscoveryTime) {
        mDiscoveryCallback = callback;
        mMaxDiscoveryTime = maxDiscoveryTime;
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
     */
    private void getAvailableDevices() {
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

                                // Generate DeviceInfo item, valid for interface network
                                DeviceType deviceType = DeviceType.IR_CAMERA_WIFI;
                                mFoundDevices.put(device_ip, device_mac);
                                if (deviceType == DeviceType.IR_CAMERA_WIFI)
                                    mDiscoveryCallback.onDeviceFound(new NetworkCameraInfo(INTERFACE_TYPE, deviceType, true, device_mac, device_ip));
                                else
                                    mDiscoveryCallback.onDeviceFound(new NetworkDeviceInfo(INTERFACE_TYPE, deviceType, true, device_mac, device_ip));
                            }
                            else {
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
     * @return exit value of the ping process, or -1 when it did not finish
     */
    private int ping(final String deviceIp) {

        // Do not start new process if working time is over currently active threads
        while ((mActivePings > PROCESS_MAX_THREADS) && isWorkInProgress())
            sleep(PROCESS_LOOP_TIME);
        if (!isWorkInProgress())
            return -1;

        // Mark that new thread started.
        // This will ensure that all next thread requests will wait right now.
        synchronized (this) {
            mActivePings++;
        }


        // By default result is negative
        int result = -1;

        // Starting process 'ping' and wait for result
        Process p = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            p = runtime.exec(COMMAND_PING + deviceIp);
            int counter = 150;  // 150x100: 15 seconds timeout
            while (result == -1) {
                try {
                    result = p.exitValue();
                } catch (Exception ignored) {
                }
                sleep(PROCESS_SLEEP_TIME);
                if (!isWorkInProgress() || --counter <= 0)
                    break;
            }
        } catch (Exception e) {
            AtlasLog.w(TAG, "Cannot create PING process");
        } finally { // confirm destroying process
            if (p != null) p.destroy();
        }


        // Mark thread ending
        synchronized (this) {
            mActivePings--;
        }
        return result;
    }


    /**
     * Pings through all possible IP's in sub network (LAN)
     * defined by the host address.
     *
     * @param address  Host address defining the sub network
     */
    private void pingAll(final InetAddress address) {
        AtlasLog.d(TAG, "pingAll( " + address + " )");
        final byte[] addressBytes = address.getAddress();


        // Safety check before each thread
        while ((mActivePings > 0) && isWorkInProgress())
            sleep(PROCESS_LOOP_TIME);
        if (!isWorkInProgress())
            return;

        // Loop through all IP's in the range 0-255 splitted by number of available threads
        for (int th = 0; th < PROCESS_MAX_THREADS; th++) {
            final int rangeStart = 256 * th / PROCESS_MAX_THREADS;
            final int rangeEnd = 256 * (th + 1) / PROCESS_MAX_THREADS;

            // Starting thread
            if (!isWorkInProgress())
                break;
            Thread t = new Thread(() -> {

                // Just ping (silently) all possible IP addresses
                for (int i = rangeStart; i < rangeEnd; i++) {

                    // Skip network and local address
                    if ((i <= 0) || (i >= 255) || (i == (addressBytes[3] & 0xFF)))
                        continue;


                    // One more simply ping
                    if (!isWorkInProgress())
                        break;
                    ping(((int) addressBytes[0] & 0xFF) + "."
                            + ((int) addressBytes[1] & 0xFF) + "."
                            + ((int) addressBytes[2] & 0xFF) + "."
                            + i);
                }
            });
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        }
        AtlasLog.d(TAG, "Stopped: pingAll( " + address + " )");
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
     * Managing autostop trigger that will automatically trigger stopDiscovery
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
     * Initiates device detection on Wi-Fi access point.
     * <p>
     * To stop discovery process, just use stopDiscovery method
     */
    @SuppressWarnings("InfiniteLoopStatement")
    public void discoverDevices() {
        AtlasLog.i(TAG, "discoverDevices(): Hotspot mode");
        mIsWorkInProgress = true;
        mFoundDevices = new HashMap<>();

        // Check if autostop trigger is needed
        if (mMaxDiscoveryTime > 0)
            triggerAutoDiscoveryStopTimer();


        // Trying to get device IP address
        InetAddress address = WifiHotspotHelper.getHotspotAddress();
        AtlasLog.d(TAG, "Hotspot address: " + address);

        // Check if we've got proper address
        if (address == null) {
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE,
                    new DiscoveryException(DiscoveryExceptionType.WIFI_CANT_DISCOVER_ON_THIS_NETWORK, "Cannot perform discovery on this network"));

            // Stop the timer silently
            if (mDiscoveryAutoStopTimer != null) {
                mDiscoveryAutoStopTimer.cancel();
                mDiscoveryAutoStopTimer.purge();
            }
        } else {
            AtlasLog.d(TAG, "Hotspot hostAddress: " + address.getHostAddress());

            byte[] b = address.getAddress();
            AtlasLog.d(TAG, "Hotspot IP: " + ((int) b[0] & 0xFF) + "." + ((int) b[1] & 0xFF) + "." + ((int) b[2] & 0xFF) + "." + ((int) b[3] & 0xFF));

            getAvailableDevices();

            // Checking the address repeatedly
            while (isWorkInProgress()) {
                AtlasLog.d(TAG, "Hotspot: Start ping search");
                pingAll(address);

                // Re-read the connections periodically until the next ping search
                for (long time = 0; (time < PING_REFRESH_TIME) && isWorkInProgress(); time += ARP_REFRESH_TIME) {
                    getAvailableDevices();
                    sleep(ARP_REFRESH_TIME);
                }
            }
            finishDiscoveryAutoStopTimer();
            mDiscoveryCallback.onDiscoveryFinished(INTERFACE_TYPE);
        }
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
