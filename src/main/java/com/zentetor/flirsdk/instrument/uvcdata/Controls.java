package com.zentetor.flirsdk.instrument.uvcdata;

/**
 * The UVC control interfaces supported by the instrument.
 */
public enum Controls {
    RESOURCES(0x01),
    COMMAND_LINE(0x02),
    FILE_TRANSFER(0x03),
    BUFFER_SIZE(0x04);

    private final int mId;

    Controls(final int id) {
        mId = id;
    }

    /**
     * @return The value used as the message selector field for this control.
     */
    public int getMessageField() {
        // Shifts the id into the high byte, e.g. FILE_TRANSFER (0x03) gives 0x0300.
        return mId << 8;
    }
}
