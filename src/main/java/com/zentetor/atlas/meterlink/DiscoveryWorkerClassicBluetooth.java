/*
 * Registers a broadcast receiver for the adapter's found, started and finished actions and then
 * starts classic discovery. The receiver turns each found FLIR device into a
 * MeterlinkDeviceClassicBluetooth for the listener. The start of a run is reported from the
 * started broadcast rather than from startDiscovery(). Its end comes from the finished broadcast,
 * which also unregisters the receiver, so stopDiscovery() only cancels and waits for it.
 * mIsDiscovering is true from just before the adapter call until that broadcast arrives or the
 * start fails.
 */
package com.zentetor.atlas.meterlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zentetor.atlas.log.AtlasLog;

/**
 * Runs one classic Bluetooth discovery and reports the FLIR devices it finds. The run ends with
 * the adapter's discovery-finished broadcast, also after stopDiscovery().
 */
class DiscoveryWorkerClassicBluetooth {

    private static final String TAG = DiscoveryWorkerClassicBluetooth.class.getSimpleName();

    private final Context mContext;
    private final OnMeterlinkDiscoveryEventListener mListener;
    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * Volatile so that callers on other threads see the updates the receiver makes on the main
     * thread.
     */
    private volatile boolean mIsDiscovering;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unlike the LE worker, this keeps no address set, so each found broadcast that
                // passes the FLIR check is passed on.
                if (MeterlinkManager.isFlirDevice(device)) {
                    mListener.onMeterlinkDeviceFound(new MeterlinkDeviceClassicBluetooth(device));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                AtlasLog.d(TAG, "Classic discovery started");
                mListener.onMeterlinkDiscoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                AtlasLog.d(TAG, "Classic discovery finished");
                // Unregistered before the flag drops and the listener hears finished, so a new run
                // started from that callback can register the receiver again.
                unregister();
                mIsDiscovering = false;
                mListener.onMeterlinkDiscoveryFinished();
            }
        }
    };

    DiscoveryWorkerClassicBluetooth(Context context, OnMeterlinkDiscoveryEventListener listener, BluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mListener = listener;
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * A run that cannot start reports an error and then finished.
     */
    void startDiscovery() {
        AtlasLog.d(TAG, "startDiscovery()");
        if (mIsDiscovering) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_DISCOVERY_IN_PROGRESS, "Classic discovery already in progress"));
            return;
        }
        if (!MeterlinkManager.canStartDiscovery(mBluetoothAdapter, mListener)) {
            return;
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before startDiscovery() so the started broadcast is not missed.
        mContext.registerReceiver(mReceiver, filter);
        mIsDiscovering = true;
        // When startDiscovery() returns false, no broadcast will follow, so the receiver and the
        // flag are undone here before the failure is reported.
        if (!mBluetoothAdapter.startDiscovery()) {
            unregister();
            mIsDiscovering = false;
            MeterlinkManager.failDiscovery(mListener, MeterlinkExceptionType.BLUETOOTH_INTERNAL_ERROR, "Failed to start classic discovery");
        }
    }

    /**
     * Cancels the run; the finished broadcast that follows ends it.
     */
    void stopDiscovery() {
        AtlasLog.d(TAG, "stopDiscovery()");
        if (mIsDiscovering) {
            // cancelDiscovery() makes the adapter send the finished broadcast, and the receiver
            // then resets the flag and reports finished. Without a run, nothing is cancelled.
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    boolean isDiscovering() {
        return mIsDiscovering;
    }

    private void unregister() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            AtlasLog.w(TAG, "Receiver already unregistered");
        }
    }
}
