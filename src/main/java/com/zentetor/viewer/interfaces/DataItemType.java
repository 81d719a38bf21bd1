/*
 * Data item types, each carrying at most one of a native integer id or a DataItemSubtype, with
 * lookup from a native id back to its type. Constants built with neither get subtype INVALID and
 * the unused reference -1.
 */
package com.zentetor.viewer.interfaces;

public enum DataItemType {

    INVALID(DataItemSubtype.INVALID),

    IMAGE(1), VIDEO, AUDIO, REPORT(DataItemSubtype.REPORT), FORM(5), TEXT, PALETTE, DIRECTORY, LOG_SESSION(DataItemSubtype.LOG_SESSION),
    CSV(DataItemSubtype.CSV), GROUP(0), PROGRESS, CSQ(DataItemSubtype.CSQ);

    public static DataItemType getItemById(final int nativeId) {
        for (DataItemType dataItemType : DataItemType.values()) {
            // Only IMAGE (1), FORM (5) and GROUP (0) have native ids; every other constant holds
            // -1, and INVALID comes first, so -1 or any unknown id returns INVALID.
            if (dataItemType.mNativeReference == nativeId) {
                return dataItemType;
            }
        }
        return INVALID;
    }

    private final static int REFERENCE_UNUSED = -1;

    private final DataItemSubtype mSubtype;

    private final int mNativeReference;

    DataItemType() {
        mSubtype = DataItemSubtype.INVALID;
        mNativeReference = REFERENCE_UNUSED;
    }

    DataItemType(final int nativeReference) {
        mSubtype = DataItemSubtype.INVALID;
        mNativeReference = nativeReference;
    }

    DataItemType(final DataItemSubtype subType) {
        mSubtype = subType;
        mNativeReference = REFERENCE_UNUSED;
    }

    public DataItemSubtype getSubtype() {
        return mSubtype;
    }
}
