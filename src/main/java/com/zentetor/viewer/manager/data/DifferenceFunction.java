package com.zentetor.viewer.manager.data;

import android.content.Context;

import com.zentetor.flirsdk.measurement.ToolLabels;

/**
 * Enum type which represents possible difference functions.
 * <p>
 * These are used inside {@link MeasureItem}.
 */
enum DifferenceFunction {
    /**
     * The ordinal order is part of the data. MeasureItem decodes these values from packed integers
     * through values()[n], so reordering or inserting constants changes which function a stored
     * value means.
     */
    NONE,
    TEMPERATURE,
    /**
     * Only TEMP_MAX, TEMP_MIN and TEMP_AVERAGE have a display name; all other constants return
     * null.
     */
    TEMP_MAX {
        @Override
        public String getDiffFuncName(Context context) {
            return ToolLabels.MAX.getName(context);
        }
    },
    MAX_POSITION,

    TEMP_MIN {
        @Override
        public String getDiffFuncName(Context context) {
            return ToolLabels.MIN.getName(context);
        }
    },
    MIN_POSITION,

    TEMP_AVERAGE {
        @Override
        public String getDiffFuncName(Context context) {
            return ToolLabels.AVG.getName(context);
        }
    },
    SDEV,
    MEDIAN,

    RAW,
    ISOTHERM,
    POWER,
    POWERLOSS,
    LAST,

    INCLUDED,
    OFFSET_ALARM;

    /**
     * Get the corresponding function name from {@link ToolLabels}.
     *
     * @param context The Context the View is currently running in, through which it can access the current theme, resources, etc.
     * @return The function name for display purposes, or null if this function has none.
     */
    public String getDiffFuncName(Context context) {
        return null;
    }

}
