/*
 * Logical channels of the USB device. getInterfaceNumber maps each one to the interface index 0, 1
 * or 2 that UsbDriver sends in its control transfers.
 */
package com.zentetor.atlas.live.device.flirone;

enum ProtocolType {
    CONFIGURATION, //default interface
    FILE_IO,
    FRAME;

    public int getInterfaceNumber() {
        switch (this) {
            case CONFIGURATION:
                return 0;
            case FILE_IO:
                return 1;
            case FRAME:
                return 2;
        }

        return -1;
    }
}
