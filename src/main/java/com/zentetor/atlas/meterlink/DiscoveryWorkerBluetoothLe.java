/*
 * Runs a low-latency LE scan filtered to the Meterlink service UUID, wraps each newly seen address
 * in a MeterlinkDeviceBluetoothLe and passes it to the listener. A run ends in one of three ways:
 * mFinishRunnable fires after SCAN_PERIOD and reports finished, a scan failure reports an error
 * and then finished, or stopDiscovery() ends it without a report. mIsDiscovering is the one flag
 * all of these read and change, and it is volatile so every thread sees its latest value.
 */
package com.zentetor.atlas.meterlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zentetor.atlas.log.AtlasLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Scans for Bluetooth LE devices that offer the Meterlink service. A run lasts SCAN_PERIOD
 * milliseconds and reports each device once.
 */
class DiscoveryWorkerBluetoothLe {

    private static final String TAG = DiscoveryWorkerBluetoothLe.class.getSimpleName();

    /**
     * In milliseconds, so a run lasts 10 seconds unless it is stopped or fails first.
     */
    private static final long SCAN_PERIOD = 10000;

    private final Context mContext;
    private final OnMeterlinkDiscoveryEventListener mListener;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main looper, so the finish runnable runs on the main thread whichever thread
     * started the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the addresses already reported in the current run and is cleared at each start, so a
     * device is reported once per run.
     */
    private final Set<String> mFoundAddresses = new HashSet<>();

    private BluetoothLeScanner mScanner;
    private volatile boolean mIsDiscovering;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            AtlasLog.d(TAG, "onScanResult(): " + device.getAddress());
            // The flag check drops results that arrive after the run ended. Set.add returns false
            // for an address already seen, so a repeated advertisement from the same meter is
            // ignored.
            if (mIsDiscovering && mFoundAddresses.add(device.getAddress())) {
                mListener.onMeterlinkDeviceFound(new MeterlinkDeviceBluetoothLe(device, mContext));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            AtlasLog.w(TAG, "onScanFailed(): " + errorCode);
            // Removes the pending timeout so it cannot report a second finish for this failed run.
            mHandler.removeCallbacks(mFinishRunnable);
            mIsDiscovering = false;
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_INTERNAL_ERROR, "BLE scan failed: " + errorCode));
            mListener.onMeterlinkDiscoveryFinished();
        }
    };

    // Ends a run when its time is up.
    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            // The check keeps the timeout from reporting finish after stopDiscovery() or a failure
            // has already ended the run.
            if (mIsDiscovering) {
                AtlasLog.d(TAG, "BLE discovery finished");
                mScanner.stopScan(mScanCallback);
                mIsDiscovering = false;
                mListener.onMeterlinkDiscoveryFinished();
            }
        }
    };

    DiscoveryWorkerBluetoothLe(Context context, OnMeterlinkDiscoveryEventListener listener, BluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mListener = listener;
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * A run that cannot start reports an error and then finished, so that AUTO mode goes on with
     * classic discovery.
     */
    void startDiscovery() {
        AtlasLog.d(TAG, "startDiscovery()");
        // A second call during a run only reports this error; the running scan and its timeout are
        // left as they are.
        if (mIsDiscovering) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_DISCOVERY_IN_PROGRESS, "BLE discovery already in progress"));
            return;
        }
        if (!MeterlinkManager.canStartDiscovery(mBluetoothAdapter, mListener)) {
            return;
        }
        // Fetched anew each run, because getBluetoothLeScanner() returns null while Bluetooth is
        // off or LE is unavailable.
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            MeterlinkManager.failDiscovery(mListener, MeterlinkExceptionType.BLUETOOTH_NOT_SUPPORTED, "Bluetooth LE scanner not available");
            return;
        }

        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(MeterlinkManager.METERLINK_SERVICE_UUID_STRING))
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        mFoundAddresses.clear();
        // The flag is set before startScan so that results delivered right away are not dropped by
        // the check in onScanResult.
        mIsDiscovering = true;
        mListener.onMeterlinkDiscoveryStarted();
        mScanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
        // The timeout is armed only after the scan has started.
        mHandler.postDelayed(mFinishRunnable, SCAN_PERIOD);
    }

    /**
     * Stops at once and reports no finish; the caller sees isDiscovering() false right away.
     */
    void stopDiscovery() {
        AtlasLog.d(TAG, "stopDiscovery()");
        // Removed first, whether or not a run is active, so a stale timeout cannot end a later run
        // early.
        mHandler.removeCallbacks(mFinishRunnable);
        if (mIsDiscovering) {
            mIsDiscovering = false;
            mScanner.stopScan(mScanCallback);
        }
    }

    boolean isDiscovering() {
        return mIsDiscovering;
    }
}
