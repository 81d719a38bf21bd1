/*
 * Auxiliary sensor tags picked by position; indices past the end become LAST.
 */
package com.zentetor.atlas.meterlink.model;

public enum SensorAuxInfo {
    INVALID, DC, AC, INTERNAL, EXTERNAL, MINDEPR, MAXDEPR, DEW, AIR, IR, K, COND, DB, WB, WME, ACDC, VFD, THD, PF, LAST,
}
