/*
 * Tells which kind of file a transfer progress report refers to.
 */
package com.zentetor.atlas.meterlink.model;

public enum MeterFileType {
    LOG, JPEG
}
