/*
 * Maps signed byte status codes to named errors, with OK as zero and the other codes running from
 * -96 to -83.
 */
package com.zentetor.flirsdk.instrument.resource;

public enum CommunicationError {
    OK((byte) 0),
    PATH_NOT_FOUND((byte) -96),
    GET_NOT_SUPPORTED((byte) -95),
    SET_NOT_SUPPORTED((byte) -94),
    CREATE_NOT_SUPPORTED((byte) -93),
    DELETE_NOT_SUPPORTED((byte) -92),
    OPERATION_FAILED((byte) -91),
    OPCODE_NOT_FOUND((byte) -90),
    UNKNOWN_TYPE((byte) -89),
    TYPE_MISMATCH((byte) -88),
    WRONG_INDATA_SIZE((byte) -87),
    PERMISSION_DENIED((byte) -86),
    AUTH_FAILED((byte) -85),
    SESSION_FAILED((byte) -84),
    NAME_NOT_UNIQUE((byte) -83);
    
    private final byte mErrorCode;

    private CommunicationError(byte errorCode) {
        this.mErrorCode = errorCode;
    }

    /**
     * Linear search by exact byte value. Any code not listed, such as -1 or 5, returns
     * UNKNOWN_TYPE, the same result as a real -89.
     */
    public static CommunicationError getByCode(byte code) {
        CommunicationError error = UNKNOWN_TYPE;
        for (CommunicationError communicationError : values()) {
            if (communicationError.getErrorCode() == code) {
                return communicationError;
            }
        }
        return error;
    }

    public byte getErrorCode() {
        return this.mErrorCode;
    }
}
