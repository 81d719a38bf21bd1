package com.zentetor.flirsdk.instrument;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads JPEG frames from a Motion JPEG stream: each frame is the bytes from a JPEG start marker
 * (FF D8) to its end marker (FF D9); anything between frames (multipart headers) is passed over.
 */
public class MjpegInputStream extends DataInputStream {

	private static final int MARKER = 0xFF;
	private static final int START_OF_IMAGE = 0xD8;
	private static final int END_OF_IMAGE = 0xD9;

	/** Every n-th frame is returned; the frames between are read and dropped. */
	private int mSkip = 1;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	public void setSkip(int skip) {
		mSkip = skip;
	}

	/**
	 * @return the next frame, or null when its data does not decode
	 * @throws IOException when the stream fails or ends before a whole frame
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] frame = readFrame();
		for (int i = 1; i < mSkip; i++) {
			frame = readFrame();
		}
		return BitmapFactory.decodeByteArray(frame, 0, frame.length);
	}

	private byte[] readFrame() throws IOException {
		int previous = next();
		int current = next();
		while (previous != MARKER || current != START_OF_IMAGE) {
			previous = current;
			current = next();
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(MARKER);
		frame.write(START_OF_IMAGE);
		do {
			previous = current;
			current = next();
			frame.write(current);
		} while (previous != MARKER || current != END_OF_IMAGE);
		return frame.toByteArray();
	}

	private int next() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
