/*
 * Reasons an import can end early; ImporterBase itself reports only CONNECTION_ERROR.
 */
package com.zentetor.atlas.live.device.services.importer;

public enum ImportError {
    CANCELLED,
    CONNECTION_ERROR,
    INSUFFICIENT_STORAGE,
    GENERAL_ERROR
}
