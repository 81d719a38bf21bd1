package com.zentetor.flirsdk.instrument;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Custom byte input stream which is able to read data from {@link ByteBuffer ByteBuffer} using {@link ByteBuffer#get()} and {@link ByteBuffer#get(byte[], int, int)}
 * methods
 */
public class ByteInputStream extends InputStream {

	/**
	 * Returned when the buffer has no data left, which signals end of stream.
	 */
	private static final byte NO_DATA = -1;
	private final ByteBuffer mBuffer;

	/**
	 * Creates instance which reads data from given buffer
	 * @param dataSource buffer to read from
	 */
	public ByteInputStream(ByteBuffer dataSource) {
		mBuffer = dataSource;
	}
	
	@Override
	public int read() {
		// Masking maps the signed byte to 0..255, so a data byte of -1 is not mistaken for end of
		// data.
		return (!mBuffer.hasRemaining()) ? NO_DATA : mBuffer.get() & 0xFF;
	}

	@Override
	public int read(byte[] arr, int offs, int len) {
		int ret = NO_DATA;
		if (mBuffer.hasRemaining()) {
			// Reads at most what remains, e.g. len 100 with 30 bytes remaining returns 30.
			ret = Math.min(len, mBuffer.remaining());
			mBuffer.get(arr, offs, ret);		
		}
		 
		return ret;
	}
}
