/*
 * Maps the two leading bytes of a meter frame to a frame kind, using a lookup table built once
 * when the enum loads, and falls back to UNKNOWN for any key not in the table.
 */
package com.zentetor.flirsdk.meterlink;

import android.util.SparseArray;

import java.util.EnumSet;

public enum FrameType
{
    UNKNOWN                 ((byte)0x0),
    DEVICE_INFORMATION      ((byte)0xFD),
    SENSOR_READING          ((byte)0xFC),
    LOGGER                  ((byte)0xFB),
    RECORDER                ((byte)0xFA);

    private final int mTypeValue;
    private static final SparseArray<FrameType> sLookup = new SparseArray<FrameType>();

    static {
        for (FrameType type : EnumSet.allOf(FrameType.class))
            sLookup.put(type.mTypeValue, type);
    }

    private FrameType(int aValue) {
        mTypeValue = aValue;
    }

    public static FrameType getFrameType(byte c1, byte c2) {
        // The constants are signed bytes widened to int, so 0xFD is stored as -3. A negative c2
        // sign-extends and sets every bit above its low byte, so the key is then just c2's signed
        // value: for example, 0xFC gives -4, which is SENSOR_READING.
        int key = (c1 << 8) | c2;

        FrameType elt = sLookup.get(key);
        if(elt == null)
            elt = UNKNOWN;

        return elt;
    }
}
