package com.zentetor.atlas.meterlink;

/**
 * Kind of transfer a BLE packet belongs to.
 */
public enum MeterlinkBleTransferType {
    IMAGE, LOG, READING, UNKNOWN;

    /**
     * The first byte of a packet names its kind: 'I' image, 'L' log, 'R' reading (the meter
     * format of the stand-in meter, stubs/com/zentetor/meter/StandInMeter).
     */
    public static MeterlinkBleTransferType getTransferType(byte[] blePacket) {
        if (blePacket != null && blePacket.length > 0) {
            switch (blePacket[0]) {
                case 'I':
                    return IMAGE;
                case 'L':
                    return LOG;
                case 'R':
                    return READING;
                default:
                    break;
            }
        }
        return UNKNOWN;
    }
}
