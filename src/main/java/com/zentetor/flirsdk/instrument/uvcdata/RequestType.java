package com.zentetor.flirsdk.instrument.uvcdata;

/**
 * The USB Request Type enumerations used with UVC messages.
 */
public enum RequestType {
    SET((byte) 0x21),
    /**
     * 0xA1 exceeds the byte range, so the stored value is negative (-95).
     */
    GET((byte) 0xA1);

    private final byte mId;

    RequestType(final byte id) {
        mId = id;
    }

    /**
     * @return The raw request code used for this type of USB message.
     */
    public byte getRequestType() {
        return mId;
    }
}
