package com.zentetor.flirsdk.instrument;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.zentetor.flirsdk.tools.Log;

import java.util.HashMap;

/**
 * Finds attached USB devices with vendor ID 2507, obtains access to them and reports attach and
 * detach to the InstrumentLocator. Attaching is found by polling, and detaching by a broadcast
 * receiver.
 */
public class UsbInstrumentLocator {

    private static final String TAG = UsbInstrumentLocator.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "com.zentetor.viewer.USB_PERMISSION";
    private static final int USB_DISCOVERER_SLEEP_TIME = 2000; // ms
    private final Runnable mRefresherRunnable = new Runnable() { // Refresher
                                                                    // periodically
                                                                    // check
                                                                    // for USB
                                                                    // devices
                                                                    // that
                                                                    // don't
                                                                    // call any
                                                                    // receiver
                                                                    // when
                                                                    // plugged
                                                                    // in.
        @Override
        public void run() {
            // The flag is read only before each sleep, so one more poll can follow
            // stopUsbDiscovery by up to 2000 ms.
            while (mRunRefresher) {
                try {
                    Thread.sleep(USB_DISCOVERER_SLEEP_TIME);
                } catch (InterruptedException ignored) {
                    // ignored
                }
                // Scans only while no device is being handled and the activity is in front. A
                // discovered, pending or granted device halts scanning until a detach resets the
                // step. Clearing first rebuilds the locator's USB list from what is plugged in
                // now.
                if ((mLocationStep == LocationStep.NO_DEVICE) && !mParentActivityPaused) {
                    clearOldUsbDevices();
                    findConnectedUsbDevices();
                }
            }
        }

    };
    /**
     * Starts false, so polling runs from the start until parentActivityPaused is called.
     */
    private boolean mParentActivityPaused;
    private Context mContext;
    private InstrumentLocator mLocator;
    private volatile LocationStep mLocationStep = LocationStep.NO_DEVICE;
    private volatile boolean mRunRefresher = true;
    /**
     * Receives USB detach broadcasts and notifies the locator when a FLIR
     * device (vendor ID 2507) has been unplugged.
     */
    private final BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "USB action received: " + action);

            // Broadcasts with no device extra are ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                if (device.getVendorId() == UsbCamera.FLIR_USB_VENDOR_ID) {
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        notifyDeviceUnplugged(mLocator, device);
                    }
                }
            }
        }
    };
    /**
     * This Broadcast Receiver is called after permission is given back by user
     * for the connected FLIR device (FLIR vendor ID)
     */
    private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself after any result, granted or denied, so each request
            // must register it again. A denial leaves the step at REQUESTED_PERMISSION, which
            // keeps polling halted until a detach.
            if (TextUtils.equals(intent.getAction(), ACTION_USB_PERMISSION)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean permissionGranted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionGranted) {
                    Log.d(TAG, "mPermissionReceiver : permissionGranted");
                    if (device != null) {
                        mLocationStep = LocationStep.PERMISSION_GRANTED;
                        notifyDeviceFound(mLocator, device);
                    }
                }
                Log.d(TAG, "unregisterReceiver : mPermissionReceiver");
                mContext.unregisterReceiver(mPermissionReceiver);
            }
        }
    };

    public UsbInstrumentLocator(Context context, InstrumentLocator locator) {
        mContext = context;
        mLocator = locator;
    }

    /**
     * Removes all UsbCameras known to the locator.
     */
    private void clearOldUsbDevices() {
        mLocator.clearUsbDevices();
    }

    /**
     * Tries to find a connected USB Camera<br>
     * If found, will continue the startup from there, i.e., asking for
     * permission if required etc.
     */
    private void findConnectedUsbDevices() {
        UsbManager manager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        // Only the first matching device is handled in a scan. Any others are ignored until the
        // next scan.
        for (UsbDevice usbDevice : deviceList.values()) {
            int vendor = usbDevice.getVendorId();
            if (vendor == UsbCamera.FLIR_USB_VENDOR_ID) {
                mLocationStep = LocationStep.DISCOVERED;
                requestDevicePermission(usbDevice);
                return;
            }
        }
        // Reached only with no match, so the next tick scans again.
        mLocationStep = LocationStep.NO_DEVICE;
    }

    /**
     * Notify InstrumentLocator's "foundUsbDevice" that a Usb device has been connected
     * or permission is given to an existing one
     * @param locator
     * @param usbDevice
     */
    private synchronized void notifyDeviceFound(final InstrumentLocator locator,
            final UsbDevice usbDevice) {
        // The locator callback runs on its own thread, so the receiver or poller returns without
        // waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "locator.foundUsbDevice(): " + usbDevice);
                locator.foundUsbDevice(usbDevice);
            }
        }).start();
    }

    /**
     * Notify a specific Locator that a Usb device has been disconnected
     * @param usbDevice
     */
    private synchronized void notifyDeviceUnplugged(final InstrumentLocator locator,
            final UsbDevice usbDevice) {
        // Only the first managed UsbCamera matching the detached device is handled. With no
        // instrument manager nothing happens and the step is left unchanged.
        InstrumentManager instrumentManager = InstrumentManagingApplication
                .getInstrumentApplication().getInstrumentManager();
        Log.d(TAG, "Device DETACHED: " + usbDevice);
        if (instrumentManager != null) {
            UsbCamera usbCamera = null;
            for (int i = 0; i < instrumentManager.getCount(); i++) {
                Instrument instrument = instrumentManager.getInstrumentAt(i);
                if ((instrument instanceof UsbCamera)) {
                    UsbCamera camera = (UsbCamera)instrument;
                    if (camera.isMatchingDevice(usbDevice)) {
                        usbCamera = camera;
                        break;
                    }
                }
            }
            // Teardown runs only if removal from the manager succeeded. The step returns to
            // NO_DEVICE only after removeDevice and onInstrumentLost, so polling cannot rediscover
            // the camera mid-teardown.
            if ((usbCamera != null) && instrumentManager.remove(usbCamera)) {
                final UsbCamera removedCamera = usbCamera;
                new Thread(new Runnable() {
    
                    @Override
                    public void run() {
                        Log.d(TAG, "Removing USB device...");
                        removedCamera.removeDevice();
                        Log.d(TAG, "Calling onInstrumentLost()");
                        locator.getNetworkEventInterface().onInstrumentLost(removedCamera);
                        mLocationStep = LocationStep.NO_DEVICE;
                    }
                }).start();
            }
            else {
                // No managed camera matched or removal failed. The locator's USB list is cleared
                // directly and polling resumes.
                Log.d(TAG, "ALTERNATIVE way to clearOldUsbDevices()");
                clearOldUsbDevices();
                mLocationStep = LocationStep.NO_DEVICE;
            }
        }
    }

    /**
     * Broadcast Receiver for detached USB devices
     */
    private void registerUsbReceiver() {
        Log.d(TAG, "registerUsbReceiver()");
        // Only detach is listened for, because attach is picked up by the poller.
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbDeviceReceiver, filter);
    }

    /**
     * Ask the user for permission before start handling the connected USB
     * device.
     * 
     * @param usbDevice
     *            - The already connected FLIR USB device
     */
    private void requestDevicePermission(UsbDevice usbDevice) {
        Log.d(TAG, "requestDevicePermission() for: " + usbDevice);
        UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        // With existing access there is no dialog and no receiver registration.
        if (usbManager.hasPermission(usbDevice)) {
            Log.d(TAG, "requestDevicePermission(): alreadyHavePermission");
            mLocationStep = LocationStep.PERMISSION_GRANTED;
            notifyDeviceFound(mLocator, usbDevice);
        } else {
            mLocationStep = LocationStep.REQUESTED_PERMISSION;
            Log.d(TAG, "requestDevicePermission(): call UsbManager.requestPermission()");
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered before requestPermission so the result broadcast cannot arrive unheard.
            mContext.registerReceiver(mPermissionReceiver, filter);
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    /**
     * When the Parent activity is PAUSED, we handle the flag that triggers the
     * discoverer refresher.
     */
    public void parentActivityPaused() {
        // Only suppresses polling. The detach receiver stays registered.
        Log.d(TAG, "parentActivityPaused()");
        mParentActivityPaused = true;
    }

    /**
     * When the Parent activity is RESUMED, we handle the flag that triggers the
     * discoverer refresher.
     */
    public void parentActivityResumed() {
        Log.d(TAG, "parentActivityResumed()");
        mParentActivityPaused = false;
    }

    /**
     * Registers the detach receiver and starts the poller, whose first scan comes after 2000 ms.
     */
    public void startUsbDiscovery() {
        mRunRefresher = true;
        registerUsbReceiver();
        new Thread(mRefresherRunnable).start();
    }

    /**
     * Stops all USB discovery/detection activities.
     */
    public synchronized void stopUsbDiscovery() {
        // Must follow startUsbDiscovery, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. A pending permission
        // receiver is unregistered too, and the step is reset so a later start asks again.
        Log.d(TAG, "stopUsbDiscovery()");
        mRunRefresher = false;
        mContext.unregisterReceiver(mUsbDeviceReceiver);
        try {
            mContext.unregisterReceiver(mPermissionReceiver);
            mLocationStep = LocationStep.NO_DEVICE;
        } catch (IllegalArgumentException ignored) {
            // no permission request pending
        }
    }

    /**
     * Steps run NO_DEVICE, DISCOVERED, then REQUESTED_PERMISSION or directly PERMISSION_GRANTED.
     * Only NO_DEVICE lets the poller scan.
     */
    private enum LocationStep {
        NO_DEVICE, DISCOVERED, REQUESTED_PERMISSION, PERMISSION_GRANTED
    }
}
