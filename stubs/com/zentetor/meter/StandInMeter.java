package com.zentetor.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.zentetor.engine.RadiometricJpeg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Bluetooth LE Meterlink meter, at the level of Android's Bluetooth API as
 * Robolectric offers it: start() turns the adapter on (and lets the enable request resolve, as the
 * system settings do), puts the meter among the LE scan results with the Meterlink service, and
 * answers a GATT connection with that service, whose characteristic then notifies. The meter is a
 * clamp meter with a thermocouple: two channels, AC voltage and temperature, computed from the
 * clock so that they change over time. press("log") sends its stored log (the voltage of the last
 * 20 minutes, one reading a minute), press("photo") a small JPEG it makes.
 *
 * Its format (read by ShadowMeterlinkDevice): a message goes in notifications of at most 64 bytes,
 * byte 0 the kind ('R' reading, 'L' log, 'I' image), byte 1 is 1 on the last packet of the message,
 * the rest the next piece of the message. A reading is UTF-8 text, lines of fields split by '|':
 * "model|serial|meter type|channel count", then one line a channel
 * "quantity|aux info|measure info|value|precision|unit" (names of the atlas model's enums, '.' as
 * the decimal separator, temperatures in "C"). A log is "sensor|seconds between readings", then
 * one line a reading "value|unit|epoch milliseconds". An image is the JPEG's bytes.
 */
public class StandInMeter {

    public static final String ADDRESS = "00:40:7F:11:22:33";
    static final UUID SERVICE = UUID.fromString("D813BF66-5E61-188C-3D47-2487320A8B6E");
    static final UUID CHARACTERISTIC = UUID.fromString("E9A8B8C1-B91E-10A1-5241-C4D951378343");
    static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 64;

    private static StandInMeter sMeter;

    private final String mName;
    private final BluetoothDevice mDevice;
    private final BlockingQueue<byte[]> mSend = new LinkedBlockingQueue<>();
    private volatile boolean mStopped;

    private StandInMeter(Context context, String name) {
        mName = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BluetoothEnabler";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), settings);

        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mDevice, advertisement(name), -50, System.nanoTime()));
        searches(context, adapter);
    }

    /** Puts the meter in reach of the app's Bluetooth. */
    public static synchronized StandInMeter start(Context context, String name) {
        sMeter = new StandInMeter(context, name);
        return sMeter;
    }

    /** @return the meter started last, or null */
    public static synchronized StandInMeter get() {
        return sMeter;
    }

    /** The meter's buttons: "log" sends the stored log, "photo" a photo. */
    public void press(String button) throws IOException {
        if (button.equals("log")) {
            mSend.add(message('L', log(System.currentTimeMillis())));
        } else if (button.equals("photo")) {
            mSend.add(message('I', photo()));
        } else {
            throw new IllegalArgumentException("the meter has no button " + button);
        }
    }

    public void stop() {
        mStopped = true;
    }

    /** The reading at the time: AC voltage and temperature. */
    static double volts(long millis) {
        return 230 + 2 * Math.sin(2 * Math.PI * millis / 15000.0) + 2 * Math.sin(2 * Math.PI * millis / 1500000.0);
    }

    static double celsius(long millis) {
        return 21.5 + 2 * Math.sin(2 * Math.PI * millis / 60000.0);
    }

    private byte[] reading(long millis) {
        return String.format(Locale.ROOT, "%s|%s|CLAMP|2\nVOLTAGE|AC|INVALID|%.1f|1|V\nTEMPERATURE|K|INVALID|%.1f|1|C",
                mName, "SN" + Integer.toHexString(ADDRESS.hashCode()), volts(millis), celsius(millis)).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] log(long now) {
        StringBuilder text = new StringBuilder("Voltage AC|60");
        for (int i = 19; i >= 0; i--) {
            long at = now - i * 60000L;
            text.append(String.format(Locale.ROOT, "\n%.1f|V|%d", volts(at), at));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A 160 x 120 photo: a blue to orange gradient with a dark disc in the middle. */
    private static byte[] photo() throws IOException {
        int w = 160, h = 120;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 255 * x / w, b = 255 - r;
                boolean disc = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) < 400;
                argb[y * w + x] = disc ? 0xff202020 : 0xff000000 | r << 16 | 0x80 << 8 | b;
            }
        }
        return RadiometricJpeg.encodeJpeg(argb, w, h);
    }

    /** The message cut into packets, one after the other. */
    private static byte[] message(char kind, byte[] body) {
        int pieces = Math.max(1, (body.length + PACKET - 3) / (PACKET - 2));
        ByteBuffer out = ByteBuffer.allocate(body.length + pieces * 2);
        for (int i = 0; i < pieces; i++) {
            int from = i * (PACKET - 2), to = Math.min(body.length, from + PACKET - 2);
            out.put((byte) kind).put((byte) (i == pieces - 1 ? 1 : 0)).put(body, from, to - from);
        }
        return out.array();
    }

    /** Flags, the Meterlink service and the name, as the meter advertises them. */
    private static ScanRecord advertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        ad.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ad.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        return ScanRecord.parseFromBytes(ad.array());
    }

    /**
     * Robolectric's adapter starts a classic search without the broadcasts that go with it on a
     * device; here they are sent, and as the meter is not a classic device, the search ends at once.
     */
    private void searches(Context context, BluetoothAdapter adapter) {
        Thread thread = new Thread(() -> {
            while (!mStopped) {
                if (adapter.isDiscovering()) {
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                    adapter.cancelDiscovery();
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stand-in Bluetooth");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The app opened a GATT client: the meter answers on its own thread, as a device does, with
     * its service, and then notifies a reading a second until the client is closed.
     */
    private void connected(BluetoothGatt gatt) {
        Thread thread = new Thread(() -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            data.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(data);
            shadowOf(gatt).addDiscoverableService(service);
            try {
                Thread.sleep(200);
                gatt.connect();
                while (!mStopped && !shadowOf(gatt).isClosed()) {
                    byte[] message = mSend.poll(1, TimeUnit.SECONDS);
                    notify(gatt, data, message != null ? message : message('R', reading(System.currentTimeMillis())));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "stand-in meter");
        thread.setDaemon(true);
        thread.start();
    }

    /** Every packet but the last of a message is 64 bytes long. */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic data, byte[] message) {
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        for (int at = 0; at < message.length && !shadowOf(gatt).isClosed(); at += PACKET) {
            byte[] packet = Arrays.copyOfRange(message, at, Math.min(message.length, at + PACKET));
            data.setValue(packet);
            callback.onCharacteristicChanged(gatt, data, packet);
        }
    }
}
