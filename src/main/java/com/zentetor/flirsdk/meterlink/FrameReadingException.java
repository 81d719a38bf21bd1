package com.zentetor.flirsdk.meterlink;

/**
 * Checked exception for frames and logs that cannot be parsed, built or saved, so callers must
 * catch or declare it.
 */
public class FrameReadingException extends Exception
{
    private static final long serialVersionUID = -7639214802020629845L;

    /**
     * Constructor using a message for the exception
     * {@linkplain FrameReadingException}.
     * 
     * @param message
     *            message for the exception.
     */
    public FrameReadingException(String message) {
        super(message);
    }

    /**
     * Constructor using a message for the exception
     * {@linkplain FrameReadingException}.
     * 
     * @param message
     *            message for the exception.
     * @param e
     *            original exception.
     */
    public FrameReadingException(String message, Exception e) {
        // The cause is kept, so a parse failure still shows the underlying exception.
        super(message, e);
    }
}
