/*
 * Two-value enum that picks between create and edit grab display.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

public enum GrabDisplayMode
{
    CREATE,
    EDIT;
}
