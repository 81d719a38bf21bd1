package com.zentetor.flirone.sdk;

import android.content.Context;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FlirOne is the central class of the SDK. It loads the native library, starts the device connection
 * and notifies registered callbacks when a Device connects or disconnects.
 * <p/>
 * You probably want to interact with the Device class for commands to the camera itself instead.
 * @see Device
 */
public final class FlirOne {

    private static final String TAG = "FlirOne";

    static {
        // Runs once when FlirOne is first used, before any of its native methods;
        // UnsatisfiedLinkError if the library can't be loaded.
        System.loadLibrary("flirone");
    }

    private FlirOne() {
        // hidden constructor for util class
    }

    /**
     * Guards init and release so repeated calls are no-ops; init sets it and release clears it.
     */
    private static boolean mIsInitialized;

    /**
     * Copy-on-write lets callbacks register or unregister during a notification loop without
     * ConcurrentModificationException; each loop works on a snapshot.
     */
    private static List<DeviceCallback> mDeviceCallbacks = new CopyOnWriteArrayList<DeviceCallback>();

    private static DeviceConnection mDeviceConnection;

    /**
     * Initialise the SDK for the given Context.
     *
     * @param context   The application context.
     * @param emulator  Set to true to simulate a device instead of connecting to one.
     */
    public static void init(final Context context, final boolean emulator) {
        Logme.d(TAG, "init() mIsInitialized=" + mIsInitialized);
        if (!mIsInitialized) {
            // Set before any work, so a second init, even with a different emulator flag, does
            // nothing until release.
            mIsInitialized = true;

            PaletteManager.init(context);

            // The connection survives release, so a later init reuses it with the context from the
            // first init.
            if (mDeviceConnection == null) {
                mDeviceConnection = new DeviceConnection(context);
            }
            final String fileDirectory = Constants.getCameraFilesDirectory(context);
            final String versionName = Constants.versionNameFromContext(context);
            // The native side receives the connection and storage paths before simulate or connect
            // starts.
            start(mDeviceConnection, fileDirectory, versionName);

            if (emulator) {
                mDeviceConnection.simulate();
            } else {
                mDeviceConnection.connect();
            }

            PaletteManager.init(context);
        }
    }

    /**
     * Release SDK resources and disconnect the device.
     */
    public static void release() {
        Logme.d(TAG, "release() mIsInitialized=" + mIsInitialized);
        if (mIsInitialized) {
            mIsInitialized = false;

            // Not null here: init always creates the connection before setting the flag.
            mDeviceConnection.disconnect(true);
            cleanup();
        }
    }

    /**
     * Register a callback to be notified when a Device is connected or disconnected.
     *
     * @param deviceCallback {@link com.zentetor.flirone.sdk.DeviceCallback}
     */
    public static void registerDeviceCallback(DeviceCallback deviceCallback) {
        // A callback already present, by equals, is not added twice.
        if (!mDeviceCallbacks.contains(deviceCallback)) {
            mDeviceCallbacks.add(deviceCallback);
        }
        if (mDeviceConnection != null) {
            final Device openDevice = mDeviceConnection.getDevice();
            if (openDevice != null) { // already connected
                // A late registrant is told at once about a device that is already connected, on
                // the caller's thread.
                deviceCallback.onDeviceConnected(openDevice);
            }
        }
    }

    /**
     * Un-Register a callback to be notified of when a Device is connected
     * or disconnected.
     *
     * @param deviceCallback {@link com.zentetor.flirone.sdk.DeviceCallback} to remove.
     */
    public static void unregisterDeviceCallback(DeviceCallback deviceCallback) {
        mDeviceCallbacks.remove(deviceCallback);
    }


    /*
     * Native methods
     */
    static native void start(DeviceConnection c, String extStorageDir, String appVersion);

    static native void startMonarch(String extStorageDir, String appVersion);

    static native void cleanup();

    static native void resume();

    static native void pause();


    /**
     * Notifies the callbacks that a device connected.
     */
    static void deviceDidConnect(Device device) {
        // Iterates a snapshot; callbacks added during the loop wait for the next event.
        for (DeviceCallback cb : mDeviceCallbacks) {
            cb.onDeviceConnected(device);
        }
    }

    /**
     * Notifies the callbacks that the device disconnected.
     */
    static void deviceDidDisconnect() {
        for (DeviceCallback cb : mDeviceCallbacks) {
            cb.onDeviceDisconnected();
        }
    }

    /**
     * Print a debug message.
     */
    static void debug(String msg){
        System.out.println(msg);
    }

}
