package com.zentetor.flirsdk.gui.data;

/**
 * Enumeration of touch modes
 */
public enum ImageTouchMode {
  /**
   * NONE is the idle state; DRAG and ZOOM name the active gesture.
   */
  NONE, DRAG, ZOOM
}
