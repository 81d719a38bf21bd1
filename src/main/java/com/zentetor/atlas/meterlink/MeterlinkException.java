/*
 * Checked exception that carries a MeterlinkExceptionType, so listeners can tell failure kinds
 * apart; the type is fixed at construction.
 */
package com.zentetor.atlas.meterlink;

public class MeterlinkException extends Exception {

    private final MeterlinkExceptionType mType;

    public MeterlinkException(MeterlinkExceptionType type) {
        mType = type;
    }

    public MeterlinkException(MeterlinkExceptionType type, String message) {
        super(message);
        mType = type;
    }

    public MeterlinkExceptionType getType() {
        return mType;
    }
}
