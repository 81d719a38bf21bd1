package com.zentetor.flirsdk.instrument.uvcdata;

/**
 * The USB request code enumerations for commands transmitted via a UVC message.
 */
public enum RequestCode {
    SET_CUR((byte) 0x01),
    /**
     * GET codes have the high bit set, so the byte is negative, e.g. 0x81 is -127.
     */
    GET_CUR((byte) 0x81),
    GET_MIN((byte) 0x82),
    GET_MAX((byte) 0x83),
    GET_RES((byte) 0x84),
    GET_LEN((byte) 0x85),
    GET_INFO((byte) 0x86),
    GET_DEF((byte) 0x87);

    private final byte mId;

    RequestCode(final byte id) {
        mId = id;
    }

    /**
     * @return The raw USB Request code used by this type of UVC request.
     */
    public byte getRequestCode() {
        return mId;
    }
}
