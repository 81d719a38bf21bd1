/*
 * Maps an integer auxiliary-info code to a constant by its ordinal, so the declaration order is
 * the code table and reordering it changes every lookup. Each constant carries a display label,
 * which is empty for constants declared without one.
 */
package com.zentetor.flirsdk.instrument.interfaces;

/*
 * Complete list of esAuxilaryInfo textual presentation.
 * 
 */
public enum EsAuxilaryInfo {
    ES_AUX_INFO_INVALID,
    ES_AUX_INFO_DC( "DC"),
    ES_AUX_INFO_AC( "AC"),
    ES_AUX_INFO_INT( "Int."),
    ES_AUX_INFO_EXT( "Ext."),
    ES_AUX_INFO_MIN__DEPR,
    ES_AUX_INFO_MAX__DEPR,
    ES_AUX_INFO_DEW( "Dew"),
    ES_AUX_INFO_AIR( "Air"),
    ES_AUX_INFO_IR("IR"),
    ES_AUX_INFO_K( "K"),
    ES_AUX_INFO_COND( "Cond"),
    ES_AUX_INFO_DB,
    ES_AUX_INFO_WB,
    ES_AUX_INFO_WME,
    ES_AUX_INFO_AC_DC("AC+DC"),
    ES_AUX_INFO_VFD("VFD"),
    ES_AUX_INFO_THD("THD"),
    ES_AUX_INFO_PF,
    ES_AUX_INFO_LAST;
    
    private final String mName;

    private EsAuxilaryInfo() {
        mName = "";
    }

    private EsAuxilaryInfo(String name) {
        mName = name;
    }

    /**
     * Zero, negatives and values at or past the constant count fall back to ES_AUX_INFO_INVALID.
     * For example, 3 gives ES_AUX_INFO_INT, 19 still gives ES_AUX_INFO_LAST, and 20 gives
     * ES_AUX_INFO_INVALID.
     */
    public static EsAuxilaryInfo getAuxilaryInfo(int value) {
        EsAuxilaryInfo[] vals = EsAuxilaryInfo.values();
        
        if (value <= 0 || value >= vals.length) {
            return ES_AUX_INFO_INVALID;
        } else {
            return vals[value];
        }
    }

    public final String getName() {
        return mName;
    }
}
