/*
 * Lists the device kinds, with DEVICE_UNKNOWN at ordinal zero.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public enum DeviceType {
    DEVICE_UNKNOWN,
    DEVICE_MO297,
    DEVICE_EX845,
    DEVICE_ML2;
}
