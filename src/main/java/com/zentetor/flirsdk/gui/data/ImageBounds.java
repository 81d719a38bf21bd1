package com.zentetor.flirsdk.gui.data;

/**
 * Enumeration of image bounds in pixels of a displayed image
 */
public enum ImageBounds {
  /**
   * Position (x, y) and size (width, height) of the displayed image, in pixels.
   */
  IMG_X, IMG_Y, IMG_W, IMG_H
}
