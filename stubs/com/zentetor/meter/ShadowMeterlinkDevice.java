/*
 * Joins the packets that parseFrame is given into one message and passes each finished message on.
 * A zero handle first gets the next value of a shared counter, written into the device's
 * mNativeObjectReference field. Packets under two bytes are dropped. Otherwise the bytes after the
 * two-byte header are added to a buffer that the calls share. When byte 1 is 1, byte 0 chooses the
 * listener call, and other kinds are cleared and not passed on. Reading and log text is turned
 * into model objects by calling their private writers through reflection.
 */
package com.zentetor.meter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native Meterlink parser behind AbstractMeterlinkDevice (parseFrame,
 * doNativeCleanup), as a Robolectric shadow. It reads the stand-in meter's format (see
 * StandInMeter): it joins the packets of a message and hands a reading on as a SensorPoll, a log
 * as a DataReading and an image as its JPEG to the device's transfer listener, filling the
 * models through their JNI writers. The first packet gives the device its parser handle.
 */
@Implements(className = "com.zentetor.atlas.meterlink.AbstractMeterlinkDevice")
public class ShadowMeterlinkDevice {

    private static final String MODEL = "com.zentetor.atlas.meterlink.model.";
    private static final AtomicLong HANDLES = new AtomicLong();

    @RealObject
    private Object mReal;

    private final ByteArrayOutputStream mMessage = new ByteArrayOutputStream();

    @Implementation
    protected void parseFrame(long nativeObjectReference, byte[] data, int length) throws Exception {
        if (nativeObjectReference == 0) {
            field(mReal, "mNativeObjectReference").setLong(mReal, HANDLES.incrementAndGet());
        }
        if (length < 2) {
            return;
        }
        mMessage.write(data, 2, length - 2);
        if (data[1] != 1) {
            return;
        }
        byte[] message = mMessage.toByteArray();
        mMessage.reset();
        Object listener = field(mReal, "mOnMeterlinkTransferEventListener").get(mReal);
        switch (data[0]) {
            case 'R':
                call(listener, "onDataReceived", sensorPoll(new String(message, StandardCharsets.UTF_8)));
                break;
            case 'L':
                call(listener, "onLogReadingReceived", dataReading(new String(message, StandardCharsets.UTF_8)));
                break;
            case 'I':
                call(listener, "onJpegImageReceived", (Object) message);
                break;
            default:
                break;
        }
    }

    @Implementation
    protected void doNativeCleanup(long nativeObjectReference) {
        mMessage.reset();
    }

    private static Object sensorPoll(String text) throws Exception {
        String[] lines = text.split("\n");
        String[] device = lines[0].split("\\|");
        Object info = create(MODEL + "DeviceInfo");
        field(info, "modelName").set(info, device[0]);
        field(info, "serialNumber").set(info, device[1]);
        call(info, "jSetMeterType", ordinal(MODEL + "MeterType", device[2]));
        int count = Integer.parseInt(device[3]);
        field(info, "channelCount").setInt(info, count);
        field(info, "protocolVersion").setInt(info, 1);

        Object poll = create(MODEL + "SensorPoll");
        field(poll, "deviceInfo").set(poll, info);
        call(poll, "jInitializeChannels", count);
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            String[] c = lines[i + 1].split("\\|");
            call(poll, "jSetSensorEnumsData", i, ordinal(MODEL + "SensorQuantity", c[0]),
                    ordinal(MODEL + "SensorAuxInfo", c[1]), ordinal(MODEL + "SensorMeasureInfo", c[2]));
            call(poll, "jSetPrimitiveTypesChannelData", i, Double.parseDouble(c[3]), now / 1000, (int) (now % 1000),
                    Integer.parseInt(c[4]), false, true, true);
            call(poll, "jSetStringTypesChannelData", i, c[0], c[5]);
            call(poll, "jSetIntegerTypesChannelData", i, (Integer) i, (Integer) 0);
        }
        return poll;
    }

    private static Object dataReading(String text) throws Exception {
        String[] lines = text.split("\n");
        String[] head = lines[0].split("\\|");
        Object reading = create(MODEL + "DataReading");
        call(reading, "jAddSensorStringItem", head[0]);
        call(reading, "jSetPrimitiveData", Integer.parseInt(head[1]));
        StringBuilder csv = new StringBuilder("Date;Value;Unit");
        for (int i = 1; i < lines.length; i++) {
            String[] r = lines[i].split("\\|");
            Date date = new Date(Long.parseLong(r[2]));
            call(reading, "jAddLogItem", Double.parseDouble(r[0]), r[1], date);
            csv.append('\n').append(date).append(';').append(r[0]).append(';').append(r[1]);
        }
        call(reading, "jSetCsvFormat", csv.toString());
        return reading;
    }

    private static int ordinal(String enumClass, String name) throws Exception {
        Class<?> type = Class.forName(enumClass);
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(name)) {
                return ((Enum<?>) constant).ordinal();
            }
        }
        return type.getEnumConstants().length;
    }

    private static Object create(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    static Field field(Object object, String name) throws NoSuchFieldException {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and number of parameters (the JNI writers are private). */
    private static void call(Object object, String name, Object... args) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(object, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
