package com.zentetor.camera;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.flirone.sdk.device.BatteryState;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.measurements.Measurement;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in for the add-on camera's native library: a Robolectric shadow of the
 * natives of the SDK's DeviceConnection. It decodes what the camera (AddOnCamera) sends: each
 * frame's temperatures become the frame's COLORIZED_MSX bitmap (480 x 640, the preview palette
 * over the frame's span) and update the enabled spot measurement; battery lines reach the
 * device's battery listeners. It answers the USB link's availability with the library's ready
 * and disconnected calls.
 */
@Implements(className = "com.zentetor.flirone.sdk.DeviceConnection")
public class ShadowDeviceConnection {

    private static final int PREVIEW_WIDTH = 480;
    private static final int PREVIEW_HEIGHT = 640;

    @RealObject
    private Object mRealConnection;

    private boolean mAvailable;
    private final ByteArrayOutputStream mFrameBytes = new ByteArrayOutputStream();

    @Implementation
    protected void deviceConnectionDidChange(boolean available) {
        if (available != mAvailable) {
            mAvailable = available;
            ReflectionHelpers.callInstanceMethod(mRealConnection, available ? "jNativeReady" : "jNotifyDisconnected");
        }
    }

    @Implementation
    protected boolean readCalibrationData() {
        return true;
    }

    @Implementation
    protected void startFrames() {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mRealConnection, "mCommunicator"), "startFrames");
    }

    @Implementation
    protected void stopFrames() {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mRealConnection, "mCommunicator"), "stopFrames");
    }

    @Implementation
    protected void receivedIncomingData(byte[] data, int protocolType) {
        if (protocolType == 2) { // FRAME
            mFrameBytes.write(data, 0, data.length);
            byte[] bytes = mFrameBytes.toByteArray();
            if (bytes.length >= 4 && !new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals(AddOnCamera.MAGIC)) {
                mFrameBytes.reset(); // not the start of a frame: wait for the next one
            } else if (bytes.length >= 12) {
                ByteBuffer frame = ByteBuffer.wrap(bytes);
                frame.position(4);
                int width = frame.getShort();
                int height = frame.getShort();
                frame.getInt();
                if (bytes.length >= 12 + 2 * width * height) {
                    float[] kelvin = new float[width * height];
                    for (int i = 0; i < kelvin.length; i++) {
                        kelvin[i] = (frame.getShort() & 0xFFFF) / 100f;
                    }
                    mFrameBytes.reset();
                    mFrameBytes.write(bytes, frame.position(), bytes.length - frame.position());
                    frameReceived(kelvin, width, height);
                }
            }
        } else if (protocolType == 0) { // CONFIGURATION
            for (String line : new String(data, StandardCharsets.US_ASCII).split("\n")) {
                String[] words = line.trim().split(" ");
                if (words.length == 3 && words[0].equals("battery")) {
                    batteryReceived(BatteryState.valueOf(words[1]), Integer.parseInt(words[2]));
                }
            }
        }
    }

    private boolean isConnected() {
        return (Boolean) ReflectionHelpers.callInstanceMethod(mRealConnection, "isConnected");
    }

    private void frameReceived(float[] kelvin, int width, int height) {
        ShadowFlirOne.sWidth = width;
        ShadowFlirOne.sHeight = height;
        ShadowFlirOne.sKelvin = kelvin;
        if (!isConnected()) {
            return;
        }
        ReflectionHelpers.callInstanceMethod(mRealConnection, "jCreateFrame");
        Bitmap bitmap = ReflectionHelpers.callInstanceMethod(mRealConnection, "jGetFrameBitmap",
                from(int.class, FrameFormat.COLORIZED_MSX.ordinal()), from(int.class, PREVIEW_WIDTH), from(int.class, PREVIEW_HEIGHT));
        bitmap.setPixels(ShadowFlirOne.render(kelvin, width, height, PREVIEW_WIDTH, PREVIEW_HEIGHT), 0, PREVIEW_WIDTH, 0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        Measurement spot = ReflectionHelpers.callInstanceMethod(mRealConnection, "jGetMeasurement", from(int.class, 0), from(int.class, 1));
        if (spot != null && spot.isEnabled()) {
            ShadowFlirOneDevice.setTemperature(spot, ShadowFlirOne.kelvinAt(kelvin, width, height, spot.getX(), spot.getY()));
        }
        ReflectionHelpers.callInstanceMethod(mRealConnection, "jDidReceiveFrame");
    }

    private void batteryReceived(final BatteryState state, final int percent) {
        final Object device = ReflectionHelpers.getField(mRealConnection, "mDevice");
        if (device == null || !isConnected()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(device, "onBatteryStateReceived", from(BatteryState.class, state));
                ReflectionHelpers.callInstanceMethod(device, "onBatteryPercentageReceived", from(int.class, percent));
            }
        });
    }

    /** Calls one of the connection's j* callbacks, as the library does. */
    static void call(String method, ReflectionHelpers.ClassParameter<?>... arguments) {
        if (ShadowFlirOne.sConnection != null) {
            ReflectionHelpers.callInstanceMethod(ShadowFlirOne.sConnection, method, arguments);
        }
    }

    static String serial() {
        Object communicator = ShadowFlirOne.sConnection == null ? null : ReflectionHelpers.getField(ShadowFlirOne.sConnection, "mCommunicator");
        UsbStandIn device = communicator == null ? null : UsbStandIn.of(ReflectionHelpers.getField(communicator, "mDevice"));
        return device == null ? "" : device.getSerial();
    }
}
