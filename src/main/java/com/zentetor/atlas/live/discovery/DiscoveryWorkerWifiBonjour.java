/*
 * Finds network cameras by browsing one mDNS service type with JmDNS on the Wi-Fi interface.
 * discoverDevices checks Wi-Fi, may arm a one-shot auto-stop timer, takes a multicast lock and
 * registers mNetworkServiceListener. Announced services are resolved, and each one with a host
 * address is reported to the callback as a NetworkCameraInfo. stopDiscovery, run by the caller or
 * by the timer, and triggerError share one teardown of timer, JmDNS and lock. They then report
 * either finished or an error.
 */
package com.zentetor.atlas.live.discovery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceType;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkDeviceInfo;
import com.zentetor.atlas.log.AtlasLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

class DiscoveryWorkerWifiBonjour {
    private static final String TAG = DiscoveryWorkerWifiBonjour.class.getSimpleName();
    private static final String TYPE = "_flir-ircam._tcp.local.";
    private static final ConnectionInterface INTERFACE_TYPE = ConnectionInterface.NETWORK;
    private static final String ANDROID_DEVICE_TAG = "Android";

    private static final String BORESCOPE_HEADER = "<title>Wifi Camera</title>";

    private final Context mContext;
    private final WifiManager mWifiManager;

    /**
     * Android drops incoming multicast packets unless a multicast lock is held, so this is held
     * for as long as JmDNS runs.
     */
    private WifiManager.MulticastLock mMulticastLock;
    private JmDNS mJmdns;
    private final OnDiscoveryEventListener mDiscoveryCallback;
    /**
     * Milliseconds before the timer stops discovery; zero or less means no timer.
     */
    private final long mMaxDiscoveryTime;
    private Timer mDiscoveryAutoStopTimer;
    private final ServiceListener mNetworkServiceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            // This only asks JmDNS to resolve the service; the resolved details arrive later
            // through serviceResolved.
            mJmdns.requestServiceInfo(event.getType(), event.getName(), true);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            final ServiceInfo info = event.getInfo();
            String[] addresses = info.getHostAddresses();
            // Services resolved without any host address are dropped, so each reported device has
            // at least one.
            if (addresses == null || addresses.length <= 0) {
                return;
            }

            DeviceType cameraType = DeviceType.IR_CAMERA_WIFI;
            if (cameraType == DeviceType.IR_CAMERA_WIFI) {
                mDiscoveryCallback.onDeviceFound(new NetworkCameraInfo(INTERFACE_TYPE, DeviceType.IR_CAMERA_WIFI, true, info));
            }
            else {
                mDiscoveryCallback.onDeviceFound(new NetworkDeviceInfo(INTERFACE_TYPE, cameraType, true, info));
            }
        }
    };

    public DiscoveryWorkerWifiBonjour(OnDiscoveryEventListener discoveryCallback, WifiManager wifiManager, Context context, long maxDiscoveryTime) {
        mDiscoveryCallback = discoveryCallback;
        mWifiManager = wifiManager;
        mContext = context;
        mMaxDiscoveryTime = maxDiscoveryTime;
    }

    private boolean checkBorescopeConnection(DhcpInfo dhcpInfo) {
        return false;
    }

    /**
     * Repeated calls do nothing once both fields are null. The lock is released even when mJmdns
     * was never created, which covers JmDNS.create failing after the lock was taken.
     */
    private synchronized void cleanupJmDns() {
        if (mJmdns != null) {
            mJmdns.removeServiceListener(TYPE, mNetworkServiceListener);
            mJmdns.unregisterAllServices();
            try {
                mJmdns.close();
            } catch (IOException e) {
            }
            mJmdns = null;
        }
        if (mMulticastLock != null) {
            mMulticastLock.release();
            mMulticastLock = null;
        }
    }

    /**
     * cancel stops a pending auto-stop, and purge removes the cancelled task from the timer queue.
     */
    private synchronized void finishDiscoveryAutoStopTimer() {
        if (mDiscoveryAutoStopTimer != null) {
            mDiscoveryAutoStopTimer.cancel();
            mDiscoveryAutoStopTimer.purge();
            mDiscoveryAutoStopTimer = null;
        }
    }

    @SuppressLint("DefaultLocale")
    private InetAddress getLocalIpAddress() throws UnknownHostException {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int intaddr = wifiInfo.getIpAddress();
        // The int address is little-endian
        byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
        InetAddress addr = InetAddress.getByAddress(byteaddr);
        String hostName = addr.getHostName();
        AtlasLog.i(TAG, String.format("getLocalIpAddress: found intaddr=%d, addr=%s, hostname = %s", intaddr, addr.toString(), hostName));
        return addr;
    }

    private void handleBonjour() throws IOException {
        mMulticastLock = mWifiManager.createMulticastLock(getClass().getName());
        // With reference counting on, every acquire needs a matching release; this acquires once
        // and cleanupJmDns releases once.
        mMulticastLock.setReferenceCounted(true);
        mMulticastLock.acquire();

        // The lock is already held when JmDNS starts, so early multicast replies are not dropped.
        mJmdns = JmDNS.create(getLocalIpAddress(), ANDROID_DEVICE_TAG);
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();

        // check for Borescope
        if (checkBorescopeConnection(dhcpInfo)) {
            AtlasLog.d(TAG, "found device, which might be borescope");
            // formatIpAddress turns the DHCP gateway int into dotted form, using the same byte
            // order handled in getLocalIpAddress.
            String address = Formatter.formatIpAddress(dhcpInfo.gateway);
            DeviceInfo camera = new NetworkCameraInfo(INTERFACE_TYPE, DeviceType.BORESCOPE_CAMERA_WIFI, true, null, address);
            mDiscoveryCallback.onDeviceFound(camera);
        }

        // The listener is added last, after mJmdns exists, since serviceAdded calls into it.
        mJmdns.addServiceListener(TYPE, mNetworkServiceListener);
    }

    private boolean isWiFiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((networkInfo != null) && (networkInfo.isConnected()));
    }

    private void triggerAutoDiscoveryStopTimer() {
        // One-shot timer: after mMaxDiscoveryTime milliseconds, for example 10000 for 10 s, it
        // calls stopDiscovery on the timer's thread.
        mDiscoveryAutoStopTimer = new Timer();
        mDiscoveryAutoStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopDiscovery();
            }
        }, mMaxDiscoveryTime);
    }

    private void triggerError(DiscoveryException reason) {
        AtlasLog.e(TAG, "Exception: " + reason.getMessage());
        // Cancelling the timer first keeps a pending auto-stop from reporting finished after this
        // error.
        finishDiscoveryAutoStopTimer();
        cleanupJmDns();
        mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, reason);
    }

    public void discoverDevices() {
        AtlasLog.i(TAG, "discoverDevices(): Bonjour mode");

        if (!isWiFiConnected()) {
            triggerError(new DiscoveryException(DiscoveryExceptionType.WIFI_NOT_CONNECTED, "No Wifi network connection available"));
            return;
        }

        // The timer is armed before handleBonjour, so the timeout also counts setup time; any
        // setup failure reaches triggerError, which cancels it.
        if (mMaxDiscoveryTime > 0) {
            triggerAutoDiscoveryStopTimer();
        }
        try {
            handleBonjour();
        } catch (UnsupportedOperationException e) {
            triggerError(new DiscoveryException(DiscoveryExceptionType.WIFI_CANT_DISCOVER_ON_THIS_NETWORK, "Cannot perform discovery on this network"));
        } catch (UnknownHostException e) {
            triggerError(new DiscoveryException(DiscoveryExceptionType.WIFI_JMDNS_ERROR, e.getMessage()));
        } catch (IOException e) {
            triggerError(new DiscoveryException(DiscoveryExceptionType.WIFI_JMDNS_ERROR, e.getMessage()));
        }
    }

    synchronized public void stopDiscovery() {
        // Teardown runs on a new thread, so the caller, the timer thread included, returns at
        // once; the helpers take this object's lock themselves. Each call reports
        // onDiscoveryFinished, even when discovery had already stopped.
        new Thread(() -> {
            AtlasLog.d(TAG, "Stopping discovery...");
            finishDiscoveryAutoStopTimer();
            cleanupJmDns();
            AtlasLog.d(TAG, "Stopped.");
            mDiscoveryCallback.onDiscoveryFinished(INTERFACE_TYPE);
        }).start();
    }
}
