/*
 * The two schemes that ColorDefinition.getColor chooses between.
 */
package com.zentetor.flirsdk.instrument.interfaces;

/**
 * Color scheme.
 * 
 */
public enum ColorScheme {
    DARK,
    LIGHT;
}
