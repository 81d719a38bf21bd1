package com.zentetor.camera;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the USB add-on camera (vendor 2507, product 6550): a USB device with the bulk
 * endpoints its USB code uses (interface 0: configuration IN 1 / OUT 2, interface 1: file I/O
 * IN 3 / OUT 4, interface 2: frames IN 5). SET_INTERFACE alternate setting 1 on interface 2
 * starts the frames, 0 stops them. About nine frames a second of the shared Scene, as
 * {@link #FRAME_WIDTH} x {@link #FRAME_HEIGHT} temperatures, each frame:
 * <pre>
 *   4 bytes   "ZTF1"
 *   2+2 bytes width, height (big-endian)
 *   4 bytes   frame number
 *   w*h       temperatures in 1/100 K, unsigned 16-bit big-endian, row by row
 * </pre>
 * split over as many reads as the host's buffer needs. The configuration endpoint sends the
 * battery's state every two seconds as a text line "battery STATE PERCENT" (STATE a name of
 * the SDK's BatteryState); the level drops by one every minute. The rest of the camera's
 * protocol is not stood in for.
 */
public class AddOnCamera extends UsbStandIn {

    public static final int PRODUCT = 6550;
    public static final int FRAME_WIDTH = 240;
    public static final int FRAME_HEIGHT = 320;
    public static final String MAGIC = "ZTF1";
    private static final int FRAME_MILLIS = 111;

    private final long mStart = System.currentTimeMillis();
    private boolean mStreaming;
    private int mFrameNumber;
    private ByteBuffer mFrame;
    private long mNextFrame;
    private long mNextStatus;

    public AddOnCamera() {
        super("/dev/bus/usb/001/003", PRODUCT, "Add-on camera", "AOC-0001",
                bulkInterface(0, 0x81, 0x02), bulkInterface(1, 0x83, 0x04), bulkInterface(2, 0x85));
    }

    @Override
    protected synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (requestType == 0x01 && request == 0x0B && index == 2) {
            mStreaming = value == 1;
            mFrame = null;
            notifyAll();
        }
        return length;
    }

    @Override
    protected void read(int endpoint, ByteBuffer buffer, int length) throws InterruptedException {
        if (endpoint == 0x85) {
            readFrame(buffer, length);
        } else if (endpoint == 0x81) {
            long wait = mNextStatus - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            mNextStatus = System.currentTimeMillis() + 2000;
            int percent = 85 - (int) ((System.currentTimeMillis() - mStart) / 60000);
            buffer.put(("battery DISCHARGING " + percent + "\n").getBytes(StandardCharsets.US_ASCII));
        } else {
            // no file I/O
            synchronized (this) {
                wait();
            }
        }
    }

    private synchronized void readFrame(ByteBuffer buffer, int length) throws InterruptedException {
        while (!mStreaming) {
            wait();
        }
        if (mFrame == null || !mFrame.hasRemaining()) {
            long wait = mNextFrame - System.currentTimeMillis();
            if (wait > 0) {
                wait(wait);
            }
            mNextFrame = System.currentTimeMillis() + FRAME_MILLIS;
            float[] kelvin = Scene.kelvin(FRAME_WIDTH, FRAME_HEIGHT, System.currentTimeMillis());
            mFrame = ByteBuffer.allocate(12 + 2 * kelvin.length);
            mFrame.put(MAGIC.getBytes(StandardCharsets.US_ASCII)).putShort((short) FRAME_WIDTH).putShort((short) FRAME_HEIGHT)
                    .putInt(mFrameNumber++);
            for (float k : kelvin) {
                mFrame.putShort((short) Math.round(k * 100));
            }
            mFrame.flip();
        }
        int n = Math.min(length, Math.min(buffer.remaining(), mFrame.remaining()));
        ByteBuffer part = mFrame.slice();
        part.limit(n);
        buffer.put(part);
        mFrame.position(mFrame.position() + n);
    }
}
