/*
 * Callbacks a discovery run reports to: its start, each found device, errors and its end.
 */
package com.zentetor.atlas.meterlink;

public interface OnMeterlinkDiscoveryEventListener {
    void onMeterlinkDeviceFound(AbstractMeterlinkDevice device);
    void onMeterlinkDiscoveryError(MeterlinkException exception);
    void onMeterlinkDiscoveryFinished();
    void onMeterlinkDiscoveryStarted();
}
