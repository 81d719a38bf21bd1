/*
 * Fusion modes whose ordinals are the ids that getModeById accepts.
 */
package com.zentetor.flirsdk.instrument.interfaces;

/**
 * Supported fusion modes.
 *         <p/>
 */
public enum FusionMode {
    NONE,
    FUSION,
    PIP,
    MSX,
    DIGITAL,
    DIFF,
    BLENDING;

    /**
     * Ids outside 0 to 6 give NONE, the same as id 0. For example, id 3 gives MSX.
     */
    public static FusionMode getModeById(int id) {
        FusionMode ret = NONE;
        FusionMode[] types = values();

        if (id >= 0 && id < types.length) {
            ret = types[id];
        }
        return ret;
    }
}
