/*
 * Decodes an image's error bitmask into status flags, one bit per status plus one combined status.
 */
package com.zentetor.viewer.interfaces;

import java.util.ArrayList;
import java.util.List;

public enum ImageMaskErrorStatus {
    INVALID(0x01),
    ILL_LENS(0x02),
    NONLINEAR(0x04),
    LSLOCKED(0x08),
    BMP_RECALL(0x10),
    NUC(0x20),
    UNSTABLE(0x40),
    NONMEASURABLE(0x80),
    /**
     * Combines 0x01, 0x02 and 0x08 into 0x0B, and isSetForCode treats any overlap as set, so this
     * status is reported when any one of those bits is present.
     */
    NONADJUSTABLE(INVALID.mMask | ILL_LENS.mMask | LSLOCKED.mMask);

    public static List<ImageMaskErrorStatus> getErrorStatuses(final int mask) {

        ArrayList<ImageMaskErrorStatus> list = new ArrayList<ImageMaskErrorStatus>();

        for (ImageMaskErrorStatus status : ImageMaskErrorStatus.values()) {
            // A mask of 0x09 yields INVALID, LSLOCKED and NONADJUSTABLE; a mask of 0 yields an
            // empty list.
            if (status.isSetForCode(mask)) {
                list.add(status);
            }
        }

        return list;
    }

    private final int mMask;

    private ImageMaskErrorStatus(final int mask) {
        mMask = mask;
    }

    public boolean isSetForCode(final int mask) {
        return (mask & mMask) > 0;
    }

}
