/*
 * Maps an integer measurement-info code to a constant by ordinal, so the declaration order is the
 * code table. The constant is turned into localized text through an Android string resource id it
 * holds; constants declared without a resource store id zero and produce an empty name.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import android.content.Context;

import com.zentetor.resources.AppResources;

/*
 * Complete list of esMeasurementInfo textual presentation.
 * 
 */
public enum EsMeasurementInfo {
    ES_MEAS_INFO_INVALID,
    ES_MEAS_INFO_MIN( AppResources.StringResources.meas_minimum),
    ES_MEAS_INFO_MAX( AppResources.StringResources.meas_maximum),
    ES_MEAS_INFO_PEAKMIN( AppResources.StringResources.meas_peak_minimum),
    ES_MEAS_INFO_PEAKMAX( AppResources.StringResources.meas_peak_maximum),
    ES_MEAS_INFO_PEAKTOPEAK( AppResources.StringResources.meas_peak_to_peak),
    ES_MEAS_INFO_MEAN( AppResources.StringResources.meas_mean),
    ES_MEAS_INFO_RMS( AppResources.StringResources.meas_rms),
    ES_MEAS_INFO_MEDIAN( AppResources.StringResources.meas_median),
    ES_MEAS_INFO_ALARM( AppResources.StringResources.meas_alarm),
    ES_MEAS_INFO_HOLD( AppResources.StringResources.meas_hold),
    ES_MEAS_INFO_ERROR( AppResources.StringResources.error),
    ES_MEAS_INFO_LAST;
    
    private final int mName;

    private EsMeasurementInfo() {
        mName = 0;
    }

    private EsMeasurementInfo(int name) {
        mName = name;
    }

    /**
     * Out-of-range input falls back to ES_MEAS_INFO_INVALID; this covers zero, negatives and the
     * constant count 13. For example, 6 gives ES_MEAS_INFO_MEAN.
     */
    public static EsMeasurementInfo getMeasurementInfo(int value) {
        EsMeasurementInfo[] vals = EsMeasurementInfo.values();
        
        if (value <= 0 || value >= vals.length) {
            return ES_MEAS_INFO_INVALID;
        } else {
            return vals[value];
        }
    }

    public final String getName(Context context) {
        // Zero is the no-resource marker set by the constructor without arguments. It is kept away
        // from getString, which cannot resolve id zero.
        if( mName != 0 )
        {
            return context.getString(mName);
        }
        return "";
    }
}
