package com.zentetor.atlas.image;

/**
 * Control Class containing methods to control Auto Gain Control for Thermal Images.
 */
class AutoGainControl {

  /**
   * Get enabled.
   *
   * @return true if enabled, otherwise false
   */
  public boolean isEnabled() {
    // Every getter returns a fixed value and every setter ignores its argument, so isEnabled stays
    // false and both thresholds stay 0.
    return false;
  }

  /**
   * Get lower threshold for auto gain control.
   *
   * @return lower threshold
   */
  public float getLowerThreshold() {
    return 0;
  }

  /**
   * Get rectangle containing the range of values to visualize.
   *
   * @return rectangle
   */
  public Rect getRectangle() {
    // Always null; callers must handle a missing rectangle.
    return null;
  }

  /**
   * Get upper threshold for auto gain control.
   *
   * @return upper threshold
   */
  public float getUpperThreshold() {
    return 0;
  }

  /**
   * Enable or disable Auto Gain.
   *
   * @param enable true to enable, false to disable
   */
  public void setEnabled(final boolean enable) {
  }

  /**
   * Set lower threshold for auto gain control.
   *
   * @param threshold lower threshold
   */
  public void setLowerThreshold(final float threshold) {
  }

  /**
   * Set rectangle containing the range of values to visualize.
   *
   * @param rect rectangle
   */
  public void setRectangle(final Rect rect) {
  }

  /**
   * Set upper threshold for auto gain control.
   *
   * @param threshold upper threshold
   */
  public void setUpperThreshold(final float threshold) {
  }
}
