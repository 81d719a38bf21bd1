/*
 * Subtype labels for data items, resolved from integer ids by declaration order.
 */
package com.zentetor.viewer.interfaces;

public enum DataItemSubtype {

    INVALID, IR, DC, SK, FUSION_IR, FUSION_DC, REPORT, CSV, LOG_SESSION, PARENT, CSQ;

    public static DataItemSubtype getById(final int id) {
        for (DataItemSubtype value : DataItemSubtype.values()) {
            // Matches the id against the ordinal, so reordering the constants changes the mapping;
            // ids outside 0 to 10 give INVALID.
            if (value.ordinal() == id) {
                return value;
            }
        }
        return INVALID;
    }
}
