package com.zentetor.flirsdk.measurement;

import android.content.Context;

import com.zentetor.resources.AppResources;

/**
 * This enum defines all labels for SDK-measurements, i.e. circles in an Isotherm or values type min. This labels is used in view sections
 * to visualize the measurements in the view.
 */
public enum ToolLabels {
    UNKNOWN(AppResources.StringResources.MeasurementLabelUnknown),
    SPOT(AppResources.StringResources.MeasurementLabelSpot),
    BOX(AppResources.StringResources.MeasurementLabelBox),
    CIRCLE(AppResources.StringResources.MeasurementLabelCircle),
    LINE(AppResources.StringResources.MeasurementLabelLine),
    ISO(AppResources.StringResources.MeasurementLabelIsotherm),
    AVG(AppResources.StringResources.MeasurementValueTypeAverage),
    MIN(AppResources.StringResources.MeasurementValueTypeMin),
    MAX(AppResources.StringResources.MeasurementValueTypeMax),
    AREA(AppResources.StringResources.MeasurementValueTypeArea),
    LENGTH(AppResources.StringResources.MeasurementValueTypeLength);
    /**
     * Not final because it is filled on first use by getName.
     */
    private String mName;
    private final int mStringId;
    /**
     * Create a variant of Tool labels.
     * @param id String id of the variant.
     */
    ToolLabels(int id){
        mStringId = id;
        mName = null;
    }

    /**
     * get label.
     * @param context Context.
     * @return The label.
     */
    public String getName(Context context){
        // Resolved once and cached in the enum constant. Later calls return that string whatever
        // context is passed.
        if(mName==null)
            mName = context.getString(mStringId);
        return mName;
    }
}
