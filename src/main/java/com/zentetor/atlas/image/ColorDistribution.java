package com.zentetor.atlas.image;

/**
 * The color distribution can be used as a starting point for further adjusting the image
 * through AGC (Auto Gain Control).
 *
 */
public enum ColorDistribution {
  /**
   * The colors are distributed linearly over the temperature range.
   */
  TEMPERATURE_LINEAR,
  /**
   * The colors in the image are equalized over the histogram of the pixel data.
   */
  HISTOGRAM_EQUALIZATION,
  /**
   * The colors are distributed linearly over the signal range.
   */
  SIGNAL_LINEAR
}
