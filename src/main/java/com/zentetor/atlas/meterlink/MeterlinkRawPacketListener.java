package com.zentetor.atlas.meterlink;

/**
 * A simple callback for raw Meterlink packets.
 */
public interface MeterlinkRawPacketListener {
    /**
     * see {@link MeterlinkRawPacketListener}
     */
    void onPacketReceived(byte[] packet);
}
