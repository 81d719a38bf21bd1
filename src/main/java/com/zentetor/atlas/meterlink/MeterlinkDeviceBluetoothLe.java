/*
 * Connects to a Meterlink device over Bluetooth Low Energy GATT and turns its data characteristic
 * into frames for the native parser. The call order is fixed: connect opens or reuses the GATT
 * client, onConnectionStateChange requests the MTU, and onMtuChanged either uses the cached
 * service or waits for discovery in onServicesDiscovered. Then handleBleGattService enables
 * notifications and queues every characteristic in mPendingReads. Reads run one at a time, each
 * completion callback starting the next. Bytes from reads and notifications go to parseFrame and
 * the raw packet listener, while the inherited connection flags track state for callers.
 */
package com.zentetor.atlas.meterlink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.atlas.log.AtlasLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * This represents a Meterlink capable Bluetooth Low Energy device.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MeterlinkDeviceBluetoothLe extends AbstractMeterlinkDevice implements Parcelable {

    private static final String TAG = MeterlinkDeviceBluetoothLe.class.getSimpleName();
    /**
     * The desired BLE MTU size.
     */
    private static final int BLE_MTU_CHUNK_SIZE = 67;

    // Passed to connectGatt when a new connection is created; only the package-private constructor
    // sets it.
    private Context mContext;
    // Null until the first connect and set back to null by disconnect. While it is non-null,
    // connect reuses it instead of calling connectGatt, and readNextCharacteristic stops issuing
    // reads once it is null.
    private BluetoothGatt mBluetoothGatt;
    // Characteristics waiting to be read. Only one GATT operation may be outstanding at a time.
    private final Queue<BluetoothGattCharacteristic> mPendingReads = new LinkedList<>();

    MeterlinkDeviceBluetoothLe(BluetoothDevice device, Context context) {
        super(device);
        mContext = context;
    }

    // used internally by createFromParcel
    public MeterlinkDeviceBluetoothLe(Parcel in) {
        // Reads back only the BluetoothDevice that writeToParcel stores; every other field starts
        // at its default.
        super(in.<BluetoothDevice>readParcelable(BluetoothDevice.class.getClassLoader()));
    }

    // Required by Parcelable to rebuild instances through the Parcel constructor.
    public static final Creator CREATOR = new Creator() {
        @Override
        public MeterlinkDeviceBluetoothLe createFromParcel(Parcel in) {
            return new MeterlinkDeviceBluetoothLe(in);
        }

        @Override
        public MeterlinkDeviceBluetoothLe[] newArray(int size) {
            return new MeterlinkDeviceBluetoothLe[size];
        }
    };



    // Enables notifications on the data characteristic and reads every characteristic in the
    // service, one at a time. Replies arrive in onCharacteristicRead and onCharacteristicChanged.
    private void handleBleGattService(BluetoothGattService service) {
        AtlasLog.d(TAG, "handleBleGattService(): " + service.getUuid());
        List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = service.getCharacteristics();

        if (bluetoothGattCharacteristics != null) {
            AtlasLog.d(TAG, "found Characteristics: " + bluetoothGattCharacteristics.size());
            // Drops reads left from an earlier pass, since onMtuChanged and onServicesDiscovered
            // can each call this method.
            mPendingReads.clear();
            // When a descriptor write was accepted, the first read waits for onDescriptorWrite,
            // because a second GATT operation started now would collide with the write. If
            // writeDescriptor returns false, reads start at once.
            boolean descriptorWritePending = false;

            for (BluetoothGattCharacteristic characteristic : bluetoothGattCharacteristics) {

                // The UUIDs are compared as strings ignoring case, so the constant may be written
                // in either case.
                if (characteristic.getUuid().toString().equalsIgnoreCase(MeterlinkManager.METERLINK_CHARACTERISTIC_UUID_STRING)) {

                    // enable notification if the characteristic has notification property
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        AtlasLog.d(TAG, "Registering for notifications");
                        // Both steps are needed. This call lets notifications reach
                        // onCharacteristicChanged locally, and the descriptor write below asks the
                        // remote device to send them.
                        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor(UUID.fromString(MeterlinkManager.METERLINK_CHARACTERISTIC_DESCRIPTOR_UUID_STRING));
                        notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        descriptorWritePending = mBluetoothGatt.writeDescriptor(notificationDescriptor);
                    }
                }

                // Every characteristic is queued, the data characteristic included. For example,
                // three characteristics give three reads chained through onCharacteristicRead.
                mPendingReads.add(characteristic);
            }
            if (!descriptorWritePending) {
                readNextCharacteristic();
            }
        } else {
            AtlasLog.d(TAG, "Could not read GATT Service Characteristics.");
            mOnMeterlinkTransferEventListener.onConnectionError( new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR, "Could not read GATT Service Characteristics.") );
        }
    }

    // Issues the next queued read, skipping any that cannot be issued.
    private void readNextCharacteristic() {
        // Characteristics whose readCharacteristic returns false are dropped and the next is
        // tried. The method returns after the first accepted read, so each call leaves at most one
        // read outstanding.
        while (mBluetoothGatt != null && !mPendingReads.isEmpty()) {
            if (mBluetoothGatt.readCharacteristic(mPendingReads.poll())) {
                return;
            }
        }
    }


    @Override
    public void connect(OnMeterlinkTransferEventListener listener) {
        super.connect(listener);

        // With a GATT client left from an earlier connect, gatt.connect() reconnects it and its
        // existing callback handles the events.
        if (mBluetoothGatt != null) {
            // reuse existing connection if possible
            AtlasLog.d(TAG, "connect(): reuse existing connection.");
            mBluetoothGatt.connect();
            return;
        }

        AtlasLog.d(TAG, "connect(): create new connection.");
        // autoConnect false makes a direct connection attempt rather than a background one. All
        // later progress arrives through this callback object.
        mBluetoothGatt = mDevice.connectGatt(mContext, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                AtlasLog.d(TAG, "onConnectionStateChange(): Status: " + status);
                switch (newState) {
                    // The MTU result arrives in onMtuChanged, which continues to the service
                    // lookup. Connected is reported to the listener even when requestMtu returns
                    // false, right after the error callback.
                    case BluetoothProfile.STATE_CONNECTED:
                        AtlasLog.d(TAG, "STATE_CONNECTED");

                        // Attempts to request the desired MTU size.
                        boolean result = mBluetoothGatt.requestMtu(BLE_MTU_CHUNK_SIZE);
                        AtlasLog.d(TAG, "Requesting MTU: " + result);
                        if(!result) {
                            mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR, "Could not request desired MTU size."));
                        }

                        mIsConnecting = false;
                        mIsConnected = true;
                        mOnMeterlinkTransferEventListener.onMeterlinkConnected(MeterlinkDeviceBluetoothLe.this);
                        break;
                    // mBluetoothGatt is kept here, so the next connect takes the reuse branch.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        AtlasLog.d(TAG, "STATE_DISCONNECTED");
                        mIsConnected = false;
                        mIsConnecting = false;
                        mOnMeterlinkTransferEventListener.onMeterlinkDisconnected(MeterlinkDeviceBluetoothLe.this);
                        break;
                    default:
                        AtlasLog.d(TAG, "STATE_OTHER");
                        break;
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Only successful reads of the data characteristic are parsed. Values of other
                // characteristics are discarded but still advance the queue.
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().toString().equalsIgnoreCase(MeterlinkManager.METERLINK_CHARACTERISTIC_UUID_STRING)) {
                    AtlasLog.d(TAG, "onCharacteristicRead -> parseFrame() in native layer");
                    byte[] data = characteristic.getValue();
                    AtlasLog.d(TAG, AtlasLog.bytesToHex(data));
                    parseFrame(mNativeObjectReference, data, data.length);
                    if (mMeterlinkRawPacketListener != null) {
                        mMeterlinkRawPacketListener.onPacketReceived(data);
                    }
                }
                // Called whatever the status, so a failed read does not stall the remaining queue.
                readNextCharacteristic();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Any descriptor write completion, successful or not, starts the read chain that
                // handleBleGattService deferred.
                readNextCharacteristic();
            }

            // Notifications are not part of the read queue, so this callback does not call
            // readNextCharacteristic.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                if (characteristic.getUuid().toString().equalsIgnoreCase(MeterlinkManager.METERLINK_CHARACTERISTIC_UUID_STRING)) {
                    AtlasLog.d(TAG, "onCharacteristicChanged -> parseFrame() in native layer");
                    byte[] data = characteristic.getValue();
                    AtlasLog.d(TAG, AtlasLog.bytesToHex(data));

                    // The listener hears the transfer type derived from the packet bytes before
                    // the frame is parsed.
                    mOnMeterlinkTransferEventListener.onBleTransferInProgress(MeterlinkBleTransferType.getTransferType(data));

                    parseFrame(mNativeObjectReference, data, data.length);
                    if (mMeterlinkRawPacketListener != null) {
                        mMeterlinkRawPacketListener.onPacketReceived(data);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                AtlasLog.d(TAG, "onServicesDiscovered(): status: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    List<BluetoothGattService> gattServices = gatt.getServices();

                    AtlasLog.d(TAG, "onServicesDiscovered(): found services: " + gattServices.size());

                    // The service is looked up directly by UUID; the service count above is only
                    // logged.
                    BluetoothGattService METERLINK_SERVICE = gatt.getService(UUID.fromString(MeterlinkManager.METERLINK_SERVICE_UUID_STRING));
                    if (METERLINK_SERVICE != null) {
                        AtlasLog.d(TAG, "Found Meterlink service: " + METERLINK_SERVICE.toString());
                        handleBleGattService(METERLINK_SERVICE);
                    } else {
                        mOnMeterlinkTransferEventListener.onConnectionError( new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR, "Could not find requested GATT Service.") );
                    }
                } else {
                    mOnMeterlinkTransferEventListener.onConnectionError( new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR, "Could not find requested GATT Service.") );
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                AtlasLog.d(TAG, "onMtuChanged(): mtu: " + mtu + ", status: " + status);

                // A service already cached by the GATT client skips discovery and is handled at
                // once.
                if(status == BluetoothGatt.GATT_SUCCESS) {
                // Check if GATT service is already available to use, otherwise start services discovery.
                BluetoothGattService METERLINK_SERVICE = gatt.getService(UUID.fromString(MeterlinkManager.METERLINK_SERVICE_UUID_STRING));
                if (METERLINK_SERVICE != null) {
                    AtlasLog.d(TAG, "Meterlink service already available: " + METERLINK_SERVICE.toString());
                    handleBleGattService(METERLINK_SERVICE);
                } else {
                    AtlasLog.d(TAG, "No Meterlink service available, starting services discovery...");
                    // The discovery result arrives in onServicesDiscovered, which calls
                    // handleBleGattService on success.
                    gatt.discoverServices();
                }
                } else {
                    mOnMeterlinkTransferEventListener.onConnectionError( new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR, "Could not request desired MTU size.") );
                }
            }
        });
    }

    @Override
    public void disconnect() {
        AtlasLog.d(TAG, "disconnect()");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // close releases the GATT client, and clearing the field makes the next connect create
            // a new connection through connectGatt.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // The flags are cleared here directly instead of waiting for onConnectionStateChange.
        mIsConnected = false;
        mIsConnecting = false;
    }

    @Override
    public boolean isBleDevice() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the device, matching what the Parcel constructor reads.
        dest.writeParcelable(mDevice, flags);
    }

}
