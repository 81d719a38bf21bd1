/*
 * Maps the span level number read from the fusion data resource to one of three span settings,
 * with IR as the fallback.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.instrument.resource.ResourceTree;

public enum FusionSpanLevel {
    DC(0), 
    IR(1), 
    THERMAL_FUSION(7);

    private final int mLevel;

    private FusionSpanLevel(int level) {
        mLevel = level;
    }

    /**
     * Matches on the stored level, not the ordinal: 7 gives THERMAL_FUSION, 0 gives DC, and an
     * unlisted 2 gives IR.
     */
    public static FusionSpanLevel getSpanForLevel(int level) {
        FusionSpanLevel ret = IR;

        for (FusionSpanLevel val : FusionSpanLevel.values()) {
            if (val.getSpanLevel() == level) {
                ret = val;
                break;
            }
        }

        return ret;
    }
    
    public final int getSpanLevel() {
        return mLevel;
    }
    
    public static FusionSpanLevel getSpanFromResource(SubscriptionManager sManager) {
        int level = ResourceTree.RES_FUSIONDATA_USELEVELSPAN.getValue(sManager).intValue();
        return FusionSpanLevel.getSpanForLevel(level);
    }
}
