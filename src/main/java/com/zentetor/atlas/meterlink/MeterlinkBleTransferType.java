package com.zentetor.atlas.meterlink;

/**
 * Kind of transfer a BLE packet belongs to.
 */
public enum MeterlinkBleTransferType {
    IMAGE, LOG, READING, UNKNOWN;

    /**
     * The packet layout of the transfer kinds is not known here, so every packet gives UNKNOWN.
     */
    public static MeterlinkBleTransferType getTransferType(byte[] blePacket) {
        return UNKNOWN;
    }
}
