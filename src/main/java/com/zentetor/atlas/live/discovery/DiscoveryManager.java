package com.zentetor.atlas.live.discovery;

import android.content.Context;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;

import java.util.HashMap;

/**
 * Discovery manager class
 */
public class DiscoveryManager {
    private final Context mContext;
    private final OnDiscoveryEventListener mOnDiscoveryEventListener;
    /**
     * One Discovery per interface, created on first start and reused afterwards, including after
     * it stops.
     */
    private final HashMap<ConnectionInterface, Discovery> mDiscoveryServices = new HashMap<ConnectionInterface, Discovery>();

    /**
     * Instantiate a new DiscoveryManager
     * @param context Application context.
     */
    public DiscoveryManager(Context context, OnDiscoveryEventListener listener) {
        mContext = context;
        mOnDiscoveryEventListener = listener;
    }

    /**
     * Start discovery of FLIR devices connected over different interfaces.
     * A timeout parameter can be set for the ConnectionInterface in order to perform automatic stop of discovery after specified period of time.
     * @param connectionInterfaces Interfaces which should be used for discovery. You have to always specify the search interface!
     */
    public synchronized void startDiscovery(ConnectionInterface... connectionInterfaces) {
        // An empty call is rejected outright. Null entries inside a non-empty call are skipped.
        if (connectionInterfaces == null || connectionInterfaces.length <= 0) {
            throw new IllegalArgumentException("You have to specify the search interface as one of ConnectionInterface types.");
        }
        for (ConnectionInterface connectionInterface : connectionInterfaces) {
            if (connectionInterface != null) {
                Discovery discoveryService = mDiscoveryServices.get(connectionInterface);
                // Only USB and NETWORK create a service. Any other interface stores null here, so
                // the lookup finds nothing again on the next call.
                if (discoveryService == null) {
                    // Create new service instance if required.
                    switch (connectionInterface) {
                        case USB:
                            // The timeout is read from the enum constant only when the service is
                            // created. A later change to it does not reach a cached service.
                            discoveryService = new UsbDiscovery(mContext, mOnDiscoveryEventListener, connectionInterface.getTimeout());
                            break;
                        case NETWORK:
                            discoveryService = new WifiDiscovery(mContext, mOnDiscoveryEventListener, connectionInterface.getTimeout());
                            break;
                        default:
                            break;
                    }
                    mDiscoveryServices.put(connectionInterface, discoveryService);
                }
                // A stopped service is restarted on the same instance rather than recreated.
                if (discoveryService != null && !discoveryService.isStarted()) {
                    discoveryService.start();
                }
                else {
                    if (mOnDiscoveryEventListener != null) {
                        mOnDiscoveryEventListener.onDiscoveryError(connectionInterface, new DiscoveryException(DiscoveryExceptionType.DISCOVERY_IN_PROGRESS, connectionInterface + " discovery is already in progress."));
                    }
                }
            }
        }
    }

    /**
     * Stop discovery of FLIR devices. ConnectionInterfaces have to be the same which are used for Discovery.
     * @param connectionInterfaces Interfaces which should be stopped for discovery.
     */
    public synchronized void stopDiscovery(ConnectionInterface... connectionInterfaces) {
        if (connectionInterfaces != null) {
            for (ConnectionInterface connectionInterface : connectionInterfaces) {
                if (connectionInterface != null) {
                    Discovery discoveryService = mDiscoveryServices.get(connectionInterface);
                    if (discoveryService != null) {
                        // Stopping an interface that was never started, or is already stopped,
                        // does nothing and sends no event.
                        if (discoveryService.isStarted()) {
                            discoveryService.stop();
                        }
                    }
                }
            }
        }
    }
}
