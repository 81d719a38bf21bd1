/*
 * Events UsbDriver reports to its owner: protocol-tagged data, link availability changes and
 * errors.
 */
package com.zentetor.atlas.live.device.flirone;

interface InternalUsbTransportLayerCallback {
    void onDataReceived(byte[] data, ProtocolType protocolType);

    void onCommunicationAvailabilityChange(boolean isAvailable);

    void onError(String reason);
}
