package com.zentetor.atlas.image;

/**
 * Methods to get statistics about the pixel values.
 *
 * @see ThermalImage
 */
public final class ImageStatistics {
  /**
   * Parent.
   */
  private ThermalImage mThermalImage;

  // private = not instantiatable.
  private ImageStatistics() {
  }

  /**
   * Get average value of raw pixels.
   *
   * @return average value
   */
  public native ThermalValue getAverage();

  /**
   * Get coldest spot in current image.
   *
   * @return coldest spot
   */
  public native Point getColdSpot();

  /**
   * Get hottest spot in current image.
   *
   * @return hottest spot
   */
  public native Point getHotSpot();

  /**
   * Get maximum value of raw pixels.
   *
   * @return maximum value
   */
  public native ThermalValue getMax();

  /**
   * Get minimum value of raw pixels.
   *
   * @return minimum value
   */
  public native ThermalValue getMin();

  /**
   * Get standard deviation for the raw pixels.
   *
   * @return standard deviation
   */
  public native ThermalValue getStandardDeviation();

  /**
   * Builds the string through six native calls, one per statistic, so it costs as much as querying
   * each one separately.
   */
  @Override
  public String toString() {
    return "ImageStatistics [mMin=" + getMin() + ", mMax=" + getMax()
        + ", mAverage=" + getAverage() + ", mStandardDeviation=" + getStandardDeviation()
        + ", mColdSpot=" + getColdSpot() + ", mHotSpot=" + getHotSpot() + "]";
  }
}
