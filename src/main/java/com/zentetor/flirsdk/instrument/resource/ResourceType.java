/*
 * Resource value types whose index is the ordinal, so the order of the constants fixes the
 * mapping.
 */
package com.zentetor.flirsdk.instrument.resource;

public enum ResourceType {
    UNKNOWN,
    BOOL,
    INT32,
    DOUBLE,
    TEXT,
    ENTRY,
    INDEX,
    UNICODE,
    TRANSPARENT,
    MOUNTPOINT;

    /**
     * Out-of-range bytes, negatives included, give UNKNOWN: 2 yields INT32, while 10 or -1 yields
     * UNKNOWN.
     */
    public static ResourceType getByIndex(byte value) {
        ResourceType resourceType = UNKNOWN;
        if (value < 0 || value >= values().length) {
            return resourceType;
        }
        return values()[value];
    }

    public byte getIndex() {
        return (byte) ordinal();
    }
}
