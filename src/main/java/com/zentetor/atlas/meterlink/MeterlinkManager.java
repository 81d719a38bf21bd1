/*
 * Finds meters over Bluetooth by driving a low-energy discovery worker, a classic one, or, in AUTO
 * mode, both one after the other. In AUTO mode an internal listener sits between the workers and
 * the caller's listener: it forwards found devices and errors, passes on only the first started
 * event, starts the classic run when the low-energy run finishes, and reports finished to the
 * caller only on the second finish. Each worker is kept and reused as long as it is started with
 * the same listener. The mode can only change while neither worker is discovering.
 */
package com.zentetor.atlas.meterlink;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.zentetor.atlas.log.AtlasLog;

public class MeterlinkManager {

    /* --- Discovery Mode ---------------------------------------------------- */
    public enum DiscoveryMode {
        /**
         * AUTO runs low-energy discovery and then classic discovery; BLE and CLASSIC each run only
         * their one worker.
         */
        AUTO, BLE, CLASSIC;
    }

    /* --- Private ----------------------------------------------------------- */
    private static final String TAG = MeterlinkManager.class.getSimpleName();

    private static final int BLUETOOTH_FLIR_CLASS = 0x1000;
    private static final int BLUETOOTH_FLIR_SUBCLASS = 0x1050;

    final static String METERLINK_SERVICE_UUID_STRING = "D813BF66-5E61-188C-3D47-2487320A8B6E";
    final static String METERLINK_CHARACTERISTIC_UUID_STRING = "E9A8B8C1-B91E-10A1-5241-C4D951378343";
    final static String METERLINK_CHARACTERISTIC_DESCRIPTOR_UUID_STRING = "00002902-0000-1000-8000-00805f9b34fb";

    private final Context mContext;
    private final OnMeterlinkDiscoveryEventListener mOnMeterlinkDiscoveryEventListener;

    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * Set to AUTO by the constructor; startDiscovery reads it to pick the workers, and
     * setDiscoveryMode refuses to change it during discovery.
     */
    private DiscoveryMode mDiscoveryMode;

    /**
     * Built on the first AUTO start and reused by later AUTO starts; it is what chains the two
     * workers.
     */
    private OnMeterlinkDiscoveryEventListener mInternalOnMeterlinkDiscoveryEventListener;
    private DiscoveryWorkerBluetoothLe mDiscoveryWorkerBluetoothLe;
    private DiscoveryWorkerClassicBluetooth mDiscoveryWorkerClassicBluetooth;
    /**
     * The listener each worker was built with, compared by identity to decide whether that worker
     * must be rebuilt.
     */
    private OnMeterlinkDiscoveryEventListener mBleWorkerListener;
    private OnMeterlinkDiscoveryEventListener mClassicWorkerListener;
    /**
     * Finished callbacks seen in the current AUTO run: 0 during the low-energy run, 1 during the
     * classic run, 2 once both are done.
     */
    private int mFinishedDiscoveryCount;

    /**
     * Accepts a device only when both its major class and its full device class equal the two
     * class constants above; a null device is logged and rejected.
     */
    static boolean isFlirDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            int majorDeviceClass = bluetoothDevice.getBluetoothClass().getMajorDeviceClass();
            int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();

            AtlasLog.d(TAG, "isFlirDevice(): Name=" + bluetoothDevice.getName() + " Class=" + majorDeviceClass + " : " + deviceClass);

            return majorDeviceClass == BLUETOOTH_FLIR_CLASS && deviceClass == BLUETOOTH_FLIR_SUBCLASS;
        }
        else {
            AtlasLog.w(TAG, "isFlirDevice(): device == null");
            return false;
        }
    }

    /**
     * The discovery workers' start: a run that cannot start reports an error and then finished.
     *
     * @return false when there is no Bluetooth adapter or it is turned off (reported)
     */
    static boolean canStartDiscovery(BluetoothAdapter adapter, OnMeterlinkDiscoveryEventListener listener) {
        if (adapter == null) {
            failDiscovery(listener, MeterlinkExceptionType.BLUETOOTH_NOT_SUPPORTED, "Bluetooth not supported");
            return false;
        }
        // Checked after the null test so isEnabled is never called on a missing adapter.
        if (!adapter.isEnabled()) {
            failDiscovery(listener, MeterlinkExceptionType.BLUETOOTH_TURNED_OFF, "Bluetooth is turned off");
            return false;
        }
        return true;
    }

    /**
     * Reports error before finished, so a listener that ends its run on finished has already seen
     * the cause; with the AUTO listener that finished also moves the chain on to the next worker.
     */
    static void failDiscovery(OnMeterlinkDiscoveryEventListener listener, MeterlinkExceptionType type, String message) {
        AtlasLog.w(TAG, message);
        listener.onMeterlinkDiscoveryError(new MeterlinkException(type, message));
        listener.onMeterlinkDiscoveryFinished();
    }

    /**
     * The worker is created on the first call and again whenever a different listener is passed.
     * Later calls with the same listener reuse the same worker.
     */
    private void startBleDiscovery(OnMeterlinkDiscoveryEventListener listener) {
        // Identity check: switching from AUTO to BLE passes the caller's listener instead of the
        // internal one, so a new worker is built for it.
        if (mDiscoveryWorkerBluetoothLe == null || mBleWorkerListener != listener) {
            mDiscoveryWorkerBluetoothLe = new DiscoveryWorkerBluetoothLe(mContext, listener, mBluetoothAdapter);
            mBleWorkerListener = listener;
        }
        mDiscoveryWorkerBluetoothLe.startDiscovery();
    }

    /**
     * Same rebuild-on-new-listener rule as startBleDiscovery, applied to the classic worker.
     */
    private void startClassicBtDiscovery(OnMeterlinkDiscoveryEventListener listener) {
        if (mDiscoveryWorkerClassicBluetooth == null || mClassicWorkerListener != listener) {
            mDiscoveryWorkerClassicBluetooth = new DiscoveryWorkerClassicBluetooth(mContext, listener, mBluetoothAdapter);
            mClassicWorkerListener = listener;
        }
        mDiscoveryWorkerClassicBluetooth.startDiscovery();
    }

    /* --- Public ------------------------------------------------------------ */

    public MeterlinkManager(final Context context, final OnMeterlinkDiscoveryEventListener listener) {
        mContext = context;
        mOnMeterlinkDiscoveryEventListener = listener;

        // Null when the device has no Bluetooth; isBluetoothEnabled and canStartDiscovery both
        // handle that case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDiscoveryMode = DiscoveryMode.AUTO;
    }

    public DiscoveryMode getDiscoveryMode() {
        return mDiscoveryMode;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * False until a worker exists; true while either worker reports that it is discovering.
     */
    public boolean isDiscovering() {
        return (mDiscoveryWorkerBluetoothLe != null && mDiscoveryWorkerBluetoothLe.isDiscovering()) || (
                mDiscoveryWorkerClassicBluetooth != null && mDiscoveryWorkerClassicBluetooth.isDiscovering());
    }

    public void requestBluetoothEnabled(final Activity activity, final int requestCode) {
        // Opens the system prompt asking the user to turn Bluetooth on; the answer comes back to
        // the activity's onActivityResult under requestCode.
        final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public void setDiscoveryMode(final DiscoveryMode mode) {
        if (isDiscovering()) {
            throw new IllegalStateException("Can't set discovery mode while discovery is in progress!");
        }
        mDiscoveryMode = mode;
    }

    public void startDiscovery() {
        AtlasLog.d(TAG, "startDiscovery()");

        final OnMeterlinkDiscoveryEventListener listener;

        switch (mDiscoveryMode) {
            case AUTO:
                // Reset before the low-energy worker starts so the started and finished counting
                // below applies to this run only.
                mFinishedDiscoveryCount = 0;
                if (mInternalOnMeterlinkDiscoveryEventListener == null) {
                    mInternalOnMeterlinkDiscoveryEventListener = new OnMeterlinkDiscoveryEventListener() {
                        @Override
                        public void onMeterlinkDeviceFound(final AbstractMeterlinkDevice device) {
                            mOnMeterlinkDiscoveryEventListener.onMeterlinkDeviceFound(device);
                        }

                        @Override
                        public void onMeterlinkDiscoveryError(final MeterlinkException error) {
                            mOnMeterlinkDiscoveryEventListener.onMeterlinkDiscoveryError(error);
                        }

                        @Override
                        public void onMeterlinkDiscoveryFinished() {
                            // The first finish means the low-energy run ended, so the classic run
                            // starts with this same listener; the second finish ends the whole
                            // AUTO run and is the only finish the caller sees.
                            mFinishedDiscoveryCount++;
                            if (mFinishedDiscoveryCount == 1) {
                                startClassicBtDiscovery(mInternalOnMeterlinkDiscoveryEventListener);
                            } else {
                                mOnMeterlinkDiscoveryEventListener.onMeterlinkDiscoveryFinished();
                            }
                        }

                        @Override
                        public void onMeterlinkDiscoveryStarted() {
                            // Only the low-energy run's start is passed on; by the time the
                            // classic run starts the count is already 1.
                            if (mFinishedDiscoveryCount == 0) {
                                mOnMeterlinkDiscoveryEventListener.onMeterlinkDiscoveryStarted();
                            }
                        }
                    };
                }
                listener = mInternalOnMeterlinkDiscoveryEventListener;
                break;
            case BLE:
                listener = mOnMeterlinkDiscoveryEventListener;
                break;
            case CLASSIC:
                // CLASSIC returns here so the low-energy start after the switch is skipped.
                startClassicBtDiscovery(mOnMeterlinkDiscoveryEventListener);
                return;
            default:
                return;
        }

        // Reached by AUTO and BLE only: AUTO passes the internal listener, BLE the caller's own.
        startBleDiscovery(listener);
    }

    public void stopDiscovery() {
        AtlasLog.d(TAG, "stopDiscovery()");

        // Stops each worker that has been created; a worker that was never built is skipped.
        if (mDiscoveryWorkerBluetoothLe != null) {
            mDiscoveryWorkerBluetoothLe.stopDiscovery();
        }

        if (mDiscoveryWorkerClassicBluetooth != null) {
            mDiscoveryWorkerClassicBluetooth.stopDiscovery();
        }
    }
}
