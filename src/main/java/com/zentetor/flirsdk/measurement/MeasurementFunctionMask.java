package com.zentetor.flirsdk.measurement;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * This enum contains bit masks with the different GRASP measurement functions. The values represented 
 * in this enum is used as a filter, to decide what GRASP measurements should be executed.
 */
public enum MeasurementFunctionMask {

    /**
     * Each flag is a single bit, so flags can be ORed into one mask. NONE is 0 and is never
     * reported as set.
     */
    NONE(0),
    /** Measurement on tab Temperature */
    TEMPERATURE(2),
    /** Measurement on tab Maximum */
    MAXIMUM(4),
    /** Measurement on tab Maximum */
    POSITION_MAX(8),
    /** Measurement on tab Minimum */
    MINIMUM(16),
    /** Measurement on tab Minimum */
    POSITION_MIN(32),
    /** Measurement on tab Average */
    AVERAGE(64),
    /** Measurement on tab Standard deviation */
    SDEV(128),
    /** Measurement on tab Median */
    MEDIAN(256),
    /** Measurement on tab Raw data */
    RAW_DATA(512),
    /** Measurement on tab Isotherm */
    ISO(1024),
    /** Heat loss related */
    POWER(2048),
    /** Heat loss related */
    POWER_LOSS(4096),
    /**  Measurement on tab Area */
    AREA(8192);

    /**
     * This static block runs after all constants are constructed, so getMask() is valid here.
     */
    private static final SparseArray<MeasurementFunctionMask> sLookup;
    /**Initialize lookup table and mask*/
    static{
        sLookup = new SparseArray<MeasurementFunctionMask>();
        // Keys are single flag values only, so combined masks have no entry.
        for(MeasurementFunctionMask measureFunction: EnumSet.allOf(MeasurementFunctionMask.class))
            sLookup.put(measureFunction.getMask(), measureFunction);
    }
    private final int mMaskFlag;
    /**
     * Constructor: To get this enum from an int during serialization, a member variable is used to 
     * store the integer mask.
     *
     * @param flag  Bit representation in integer number of this element.
     */
    MeasurementFunctionMask(int flag) {
        mMaskFlag = flag;
    }

    /**
     * Get the MeasurementFunctionMask from the int flag. A convenient method to get the enum from 
     * a serialized format, i.e. an int.
     * @param mask the flag.
     * @return the MeasurementFunctionMask for this Id
     */
    public static MeasurementFunctionMask get(int mask){
        MeasurementFunctionMask mf = sLookup.get(mask);
        // Any value that is not exactly one flag returns NONE, never null. For example, 6
        // (TEMPERATURE | MAXIMUM) gives NONE.
        return mf==null? NONE:mf;
    }

    /**
     * Return the integer representation of a measurement function.
     * @return the integer representation of a measurement function.
     * @see com.zentetor.flirsdk.measurement.MeasurementFunctionMask#isFlagSet(int)
     */
    public int getMask() {
        return mMaskFlag;
    }

    /**
     * Test if this measurement flag is present in {@code mask}.
     *
     * @param mask mask of measurement flags to test against.
     * @return  true if this object's flag is set in the received mask.
     * @see #getMask
     */
    public boolean isFlagSet(int mask) {
        // True if this flag's bit is in the mask. For example, mask 6 matches both TEMPERATURE and
        // MAXIMUM.
        return (mask & mMaskFlag) != 0;
    }
}
