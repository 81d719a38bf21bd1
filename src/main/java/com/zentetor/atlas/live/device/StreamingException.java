package com.zentetor.atlas.live.device;

/**
 * Exception for stream related operations.
 * 
 */
class StreamingException extends Exception {
  
    /**
     * Exception thrown when streaming.
     * @param message the explanation message.
     */
	public StreamingException(final String message) {
		// A checked exception; Camera.setActiveStream throws it for unsupported formats.
		super(message);
	}
}
