/*
 * Discovers instruments over three routes and registers each with the shared InstrumentManager: a
 * CameraLocatingTask thread for network cameras, Bluetooth Meterlink discovery through
 * MeterlinkManager, and USB devices that the base class's USB locator passes to foundUsbDevice.
 * Each newly added instrument is announced through mNetworkStateMgr.onInstrumentFound, and the
 * Meterlink listener forwards discovery start and finish events to the same interface. The
 * constructor must call reinit before it creates the MeterlinkManager, because reinit sets
 * mContext. startEx may begin Bluetooth scanning and then launches the network thread, and
 * destroyEx stops both.
 */
package com.zentetor.flirsdk.instrument;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.widget.Toast;

import com.zentetor.atlas.meterlink.AbstractMeterlinkDevice;
import com.zentetor.atlas.meterlink.MeterlinkException;
import com.zentetor.atlas.meterlink.MeterlinkManager;
import com.zentetor.atlas.meterlink.OnMeterlinkDiscoveryEventListener;
import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;
import com.zentetor.flirsdk.instrument.task.CameraLocatingTask;
import com.zentetor.flirsdk.meterlink.MeterlinkAtlasDevice;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.tools.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Locates network cameras, USB-connected cameras and Meterlink devices.
 */
public class InstrumentAtlasLocator extends InstrumentLocator {
    private static final String TAG = "InstrumentAtlasLocator";
    /**
     * Request code handed to requestBluetoothEnabled so the Bluetooth-enable result can be told
     * apart in the activity's result callback.
     */
    private final int ENABLE_BLUETOOTH_REQUEST = 99;

    private MeterlinkManager mMeterlinkManager;

    /**
     * Callbacks from MeterlinkManager; the error toast is posted through runOnUiThread so it is
     * shown on the UI thread whichever thread delivers the callback.
     */
    OnMeterlinkDiscoveryEventListener onMeterlinkDiscoveryEventListener = new OnMeterlinkDiscoveryEventListener() {
        @Override
        public void onMeterlinkDeviceFound(AbstractMeterlinkDevice meterlinkDevice) {
            // The device returned by addMeterlinkDevice is not used here.
            addMeterlinkDevice(meterlinkDevice);
        }

        @Override
        public void onMeterlinkDiscoveryError(MeterlinkException e) {
            Log.d(TAG, "Discovery error: " + e.getMessage());
            if (mActivity != null) {
                try {
                    mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "Discovery error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                } catch (Exception e1) {
                    Log.e(TAG, "Toast error: " + e.getMessage());
                }
            }
        }

        @Override
        public void onMeterlinkDiscoveryFinished() {
            Log.d(TAG, "=> FLIR: onMeterlinkDiscoveryFinished()");
            mNetworkStateMgr.onDiscoveryFinished();
        }

        @Override
        public void onMeterlinkDiscoveryStarted() {
            Log.d(TAG, "=> FLIR: onMeterlinkDiscoveryStarted()");
            mNetworkStateMgr.onDiscoveryStarted();
        }
    };

    private Activity mActivity;

    /**
     * Create a new instrument locator in order to initiate the discovery process.
     *
     * @param networkEventInterface The interface used in order to signal changes in the locator status.
     */
    public InstrumentAtlasLocator(NetworkEventInterface networkEventInterface, Activity activity) {
        // reinit runs first: its destroy call finds mMeterlinkManager and mWifiThread still null,
        // so destroyEx does nothing, and it sets mContext, which the MeterlinkManager constructor
        // below needs.
        reinit(networkEventInterface);
        mActivity = activity;
        mMeterlinkManager = new MeterlinkManager(mContext, onMeterlinkDiscoveryEventListener);
    }

    /**
     * Wraps the discovered device and tries to add it. If add refuses, the instrument already
     * registered under the same identifier is looked up. If it is BLE and the new one is not, the
     * new one takes its place; if that add fails, the old one is put back. Returns the registered
     * device, or null when the manager is null, the existing instrument is not a
     * MeterlinkAtlasDevice, or neither add succeeds. A meter seen first over BLE and later over a
     * non-BLE link therefore ends up registered as the non-BLE device.
     */
    private MeterlinkDevice addMeterlinkDevice(AbstractMeterlinkDevice meterlinkDevice) {
        MeterlinkAtlasDevice device = new MeterlinkAtlasDevice(mContext, mActivity, meterlinkDevice);
        InstrumentManager instrumentManager = getInstrumentManager();
        if (instrumentManager != null) {
            if (instrumentManager.add(device)) {
                Log.d(TAG, "addMeterlinkDevice: " + meterlinkDevice.getDefaultName() + " : " + meterlinkDevice.getAddress() + " is BLE = " + meterlinkDevice.isBleDevice());
                mNetworkStateMgr.onInstrumentFound(device);
                return device;
            } else {
                Instrument instrument = instrumentManager.getInstrumentById(device.getInstrumentIdentifier());
                if (instrument instanceof MeterlinkAtlasDevice) {
                    MeterlinkAtlasDevice atlasDevice = (MeterlinkAtlasDevice) instrument;
                    // A non-BLE connection replaces a known BLE one
                    if (atlasDevice.isBleDevice() && !device.isBleDevice()) {
                        instrumentManager.remove(instrument);
                        mNetworkStateMgr.onInstrumentLost(instrument);
                        try {
                            // Pause of 100 ms between the removal and the new add; on interruption
                            // the interrupt flag is set again so the calling thread can still see
                            // it.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        if (instrumentManager.add(device)) {
                            Log.d(TAG, "addMeterlinkDevice: " + meterlinkDevice.getDefaultName() + " : " + meterlinkDevice.getAddress() + " is BLE = " + meterlinkDevice.isBleDevice());
                            mNetworkStateMgr.onInstrumentFound(device);
                            Log.d(TAG, "Replaced");
                            return device;
                        }
                        // Re-adds the previous device so the instrument is not left unregistered
                        // after a failed replacement.
                        if (instrumentManager.add(atlasDevice)) {
                            mNetworkStateMgr.onInstrumentFound(atlasDevice);
                            return atlasDevice;
                        }
                        return null;
                    }
                    // An existing entry that is not replaced is returned as it stands and no found
                    // event is sent.
                    return atlasDevice;
                }
            }
        }
        return null;
    }

    @Override
    public MeterlinkDevice addMeterlinkDevice(String address) {
        return null; //not used
    }

    @Override
    public void destroyEx() {
        Log.d(TAG, "destroy()");
        // Any Throwable from stopDiscovery is caught so the network thread below is still
        // interrupted.
        try {
            if (mMeterlinkManager != null) {
                mMeterlinkManager.stopDiscovery();
            }
        } catch (Throwable tr) {
            Log.w(TAG, "Cannot stop discovery");
        }
        if (mWifiThread != null) {
            mWifiThread.interrupt();
            mWifiThread = null;
        }
    }


    @Override
    void foundUsbDevice(UsbDevice device) {
        if (Log.INFO) Log.i(TAG, "foundUsbDevice() : " + device);
        // Only devices with the FLIR vendor id are handled; the FLIR ONE product id selects
        // FlirOneCamera and every other product id gets a plain UsbCamera.
        if (device.getVendorId() == UsbCamera.FLIR_USB_VENDOR_ID) { // FLIR Vendor
            try {
                UsbCamera newCamera;
                if (device.getProductId() == FlirOneCamera.FLIR_ONE_USB_PRODUCT_ID) {
                    if (Log.INFO) Log.i(TAG, "foundUsbDevice(): found FlirOneCamera");
                    newCamera = new FlirOneCamera(mContext, device);
                } else {
                    if (Log.INFO) Log.i(TAG, "foundUsbDevice(): found UsbCamera");
                    newCamera = new UsbCamera(mContext, device);
                }
                if (Log.VERBOSE) Log.v(TAG, "Camera created : " + newCamera);
                InstrumentManager instrumentManager = getInstrumentManager();
                // The camera is announced only when add returns true; construction errors are
                // logged and the device is skipped.
                if (instrumentManager != null && instrumentManager.add(newCamera)) {
                    Log.v(TAG, "Camera added");
                    mNetworkStateMgr.onInstrumentFound(newCamera);
                }
            } catch (IllegalArgumentException | IOException e1) {
                if (Log.WARN) Log.w(TAG, "Cannot add device : ", e1);
            }
        }
    }

    @Override
    public boolean isMeterlinkBlueToothDiscovering() {
        if (mMeterlinkManager != null) {
            return this.mMeterlinkManager.isDiscovering();
        }
        return false;
    }

    @Override
    public void scanForMeterlinkDevices() {
        startBluetooth();
    }

    @Override
    public void startEx(boolean scanMeterlinks) {
        // Bluetooth is started only if some activity on the device can handle
        // ACTION_REQUEST_ENABLE. The null check on mWifiThread keeps repeated calls from starting
        // a second network thread.
        if (scanMeterlinks) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (enableBtIntent.resolveActivity(mContext.getPackageManager()) != null) {
                startBluetooth();
            }
        }
        if (mWifiThread == null) {
            mWifiThread = new CameraLocatingTask(this);
            mWifiThread.start();
        }
    }

    /**
     * Three outcomes: with no adapter a toast is shown; with Bluetooth off, the user is asked to
     * enable it and no discovery starts in this call; with Bluetooth on, discover runs.
     */
    private void startBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(mContext, "Bluetooth not supported", Toast.LENGTH_LONG).show();
        } else if (!mMeterlinkManager.isBluetoothEnabled()) {
            mMeterlinkManager.requestBluetoothEnabled(mActivity, ENABLE_BLUETOOTH_REQUEST);
            Log.d(TAG, "FLIR: startBluetooth()");
        } else {
            discover();
        }
    }

    private void discover() {
        // Returns at once if a scan is already running, so overlapping calls start only one
        // discovery.
        if (isMeterlinkBlueToothDiscovering()) {
            return;
        }
        InstrumentManager instrumentManager = getInstrumentManager();
        boolean hasConnectedMeterlinks = instrumentManager.hasConnectedMeterlinks();
        Log.d(TAG, "Connected meterlinks: " + hasConnectedMeterlinks);
        // Discovery is only started when there is no device connected.
        if (!hasConnectedMeterlinks) {
            Log.d(TAG, "FLIR: Start device discovery: discover()");
            mMeterlinkManager.setDiscoveryMode(MeterlinkManager.DiscoveryMode.AUTO);

            // startDiscovery runs on its own thread; the analytics event with the start time,
            // formatted as yyyy-MM-dd HH:mm:ss, is logged only after it returns, and any exception
            // skips the event and is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mMeterlinkManager.startDiscovery();
                        Bundle params = new Bundle();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String format = formatter.format(Calendar.getInstance().getTime());
                        params.putString("start_date", format);


                        FirebaseAnalytics.getInstance(mActivity).logEvent("Atlas_MeterlinkDiscoveryStarted", params);
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }).start();

        }
    }

    @Override
    public void stopMeterlinkScan() {
        Log.d(TAG, "is Bluetooth discovery = " + isMeterlinkBlueToothDiscovering());
        if (mMeterlinkManager != null) {
            // stopDiscovery is called only while a scan is running, and onDiscoveryFinished is
            // sent here only if isDiscovering already reads false right after stopDiscovery
            // returns.
            if (isMeterlinkBlueToothDiscovering()) {
                mMeterlinkManager.stopDiscovery();
                if (!isMeterlinkBlueToothDiscovering()) {
                    mNetworkStateMgr.onDiscoveryFinished();
                }
            }
        }
    }
}
