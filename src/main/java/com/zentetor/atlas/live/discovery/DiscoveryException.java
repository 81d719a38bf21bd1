package com.zentetor.atlas.live.discovery;

/**
 * Carries a DiscoveryExceptionType so callers can branch on the cause without parsing the message.
 */
public class DiscoveryException extends Exception {
    /**
     * Keeps the serialized form stable. Changing it breaks reading instances serialized before the
     * change.
     */
    private static final long serialVersionUID = -7572055358753796742L;

    private final DiscoveryExceptionType mType;

    /**
     * Exception occurred during the discovery process.
     * @param type Type of exception which occurred
     * @param text Message of the exception
     */
    public DiscoveryException(DiscoveryExceptionType type, String text) {
        super(text);
        mType = type;
    }

    /**
     * Type of exception which occurred.
     * @return Type of exception which occurred
     */
    public DiscoveryExceptionType getType() {
        return mType;
    }
}
