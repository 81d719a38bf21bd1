/*
 * Lists the channel modes, with UNKNOWN at ordinal zero.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public enum ChannelMode {
    UNKNOWN,
    IR,
    VISUAL,
    FUSION;
    
    private ChannelMode() {
    }    
}
