/*
 * Lists the failure kinds carried by MeterlinkException, grouped as Bluetooth connection, frame
 * parsing and other errors; BLE code reports BLE_SERVICE_ERROR.
 */
package com.zentetor.atlas.meterlink;

public enum MeterlinkExceptionType {

    // Bluetooth exceptions
    BLUETOOTH_NOT_SUPPORTED,
    BLUETOOTH_DISCOVERY_IN_PROGRESS,
    BLUETOOTH_TURNED_OFF,
    SOCKET_CREATION_ERROR,
    SOCKET_CONNECTION_ERROR,
    SOCKET_READ_ERROR,

    // Parse exceptions
    PARSE_ERROR_INVALID_TYPE,
    PARSE_ERROR_UNINITIALIZED_DEVICE,
    PARSE_ERROR_BAD_PARAMETER,
    PARSE_ERROR_BAD_JPEG,
    PARSE_ERROR_UNKNOWN_ERROR,

    //Others
    BLUETOOTH_INTERNAL_ERROR,
    BLE_SERVICE_ERROR
}
