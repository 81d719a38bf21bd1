/*
 * Signals a failed UVC exchange as an IOException, optionally carrying a device error byte or the
 * text of the command that failed. Only the constructor taking a byte marks the error code as set;
 * every other constructor leaves it 0 and unset.
 */
package com.zentetor.flirsdk.instrument.uvcdata;

import java.io.IOException;

/**
 * Thrown on communication error.
 */
public class UvcCommunicationException extends IOException {
    private static final long serialVersionUID = 7577525431640823481L;
    /**
     * Separates a real error code of 0 from the default 0 used when no code was given.
     */
    private final boolean mIsErrorSet;
    private final byte mErrorCode;
    /**
     * Only the constructor taking a command string assigns this; otherwise getCommand returns
     * null.
     */
    private String mCommand;


    public UvcCommunicationException(String message) {
        super(message);

        mIsErrorSet = false;
        mErrorCode = 0;
    }

    public UvcCommunicationException(String message, byte errorCode) {
        super(message);

        mIsErrorSet = true;
        mErrorCode = errorCode;
    }


    public UvcCommunicationException(String message, String command) {
        super(message);

        mIsErrorSet = false;
        mCommand = command;
        mErrorCode = 0;
    }

    public UvcCommunicationException(String message, Throwable cause) {
        super(message, cause);

        mIsErrorSet = false;
        mErrorCode = 0;
    }

    public String getCommand() {
        return this.mCommand;
    }

    /**
     * Return the error code, only valid if isErrorSet returns true.
     *
     * @return the mErrorCode in flags byte
     * @see #isErrorSet()
     */
    public byte getErrorCode() {
        return this.mErrorCode;
    }

    public boolean isErrorSet() {
        return this.mIsErrorSet;
    }
}
