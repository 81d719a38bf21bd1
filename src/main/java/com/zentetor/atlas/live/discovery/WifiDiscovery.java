/*
 * Wraps a Bonjour worker. start() marks this discovery started and asks the worker to search, and
 * every event the worker reports comes back through mWorkerListener to this discovery's own
 * listener. The started flag is cleared only when the worker reports finished or an error, so
 * stop() just asks the worker to stop and the flag drops once it reports back.
 */
package com.zentetor.atlas.live.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;

/**
 * Discovery of network cameras through Bonjour. A run stops by itself after the timeout given at
 * construction.
 */
class WifiDiscovery extends Discovery {

    private final DiscoveryWorkerWifiBonjour mWorker;

    // Passes the worker's events on to this discovery's listeners and keeps the started flag.
    private final OnDiscoveryEventListener mWorkerListener = new OnDiscoveryEventListener() {
        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {
            WifiDiscovery.this.onDeviceFound(deviceInfo);
        }

        @Override
        public void onDeviceLost(DeviceInfo deviceInfo) {
            WifiDiscovery.this.onDeviceLost(deviceInfo);
        }

        @Override
        public void onDiscoveryFinished(ConnectionInterface connectionType) {
            setStarted(false);
            WifiDiscovery.this.onDiscoveryFinished();
        }

        @Override
        public void onDiscoveryError(ConnectionInterface connectionType, DiscoveryException exception) {
            setStarted(false);
            WifiDiscovery.this.onDiscoveryError(exception);
        }
    };

    WifiDiscovery(Context context, OnDiscoveryEventListener listener, long timeoutMillis) {
        super(listener);
        // The WifiManager is taken from the application context, not from the context passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The worker gets the timeout and decides when a run ends. mWorkerListener is a field
        // initializer, so it is already set when this line runs.
        mWorker = new DiscoveryWorkerWifiBonjour(mWorkerListener, wifiManager, context, timeoutMillis);
    }

    @Override
    public ConnectionInterface getConnectionInterface() {
        return ConnectionInterface.NETWORK;
    }

    @Override
    public void start() {
        setStarted(true);
        mWorker.discoverDevices();
    }

    @Override
    public void stop() {
        // Neither clears the started flag nor reports finish here; both wait for the worker's
        // callback.
        mWorker.stopDiscovery();
    }
}
