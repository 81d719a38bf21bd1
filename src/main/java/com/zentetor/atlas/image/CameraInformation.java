/*
 * Holds filter, lens, model, serial number and a numeric range describing a camera, compared by
 * value over all five fields. The range is stored as a pair of doubles, unpacked by the private
 * jGetRange methods and rebuilt by jSetRange, which replaces the Range object rather than changing
 * it.
 */
package com.zentetor.atlas.image;

import java.util.Objects;

/**
 * Information about the camera that captured an image.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public final class CameraInformation {
  private String mFilter;
  private String mLens;
  private String mModel;
  private Range<Double> mRange;
  private String mSerialNumber;

  private CameraInformation() {
    // Used by JNI access
  }

  public CameraInformation(final String filter, final String lens, final String model,
                    final String serialNumber, final Range<Double> range) {
    mFilter = filter;
    mLens = lens;
    mModel = model;
    mSerialNumber = serialNumber;
    // Builds a new Range from the argument's bounds instead of keeping the caller's object; a null
    // range throws NullPointerException here.
    mRange = new Range<>(range.getMinimum(), range.getMaximum());
  }

  /**
   * Get filter name.
   *
   * @return filter name
   */
  public String getFilter() {
    return mFilter;
  }

  /**
   * Get lens name.
   *
   * @return lens name
   */
  public String getLens() {
    return mLens;
  }

  /**
   * Get camera model.
   *
   * @return model name
   */
  public String getModel() {
    return mModel;
  }

  /**
   * Get Range.
   *
   * @return range
   */
  public Range<Double> getRange() {
    return mRange;
  }

  /**
   * Get serial number of camera.
   *
   * @return serial number
   */
  public String getSerialNumber() {
    return mSerialNumber;
  }

  private double jGetRangeFirst() {
    return mRange.getMinimum();
  }

  private double jGetRangeSecond() {
    return mRange.getMaximum();
  }

  private void jSetRange(final double minimum, final double maximum) {
    // Replaces the whole Range, so a Range handed out earlier by getRange is not altered by this
    // call.
    mRange = new Range<>(minimum, maximum);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CameraInformation)) {
      return false;
    }
    CameraInformation that = (CameraInformation) o;
    // Any field may be null, so Objects.equals is used; range equality depends on Range's own
    // equals.
    return Objects.equals(mFilter, that.mFilter) && Objects.equals(mLens, that.mLens)
        && Objects.equals(mModel, that.mModel)
        && Objects.equals(mSerialNumber, that.mSerialNumber) && Objects
        .equals(mRange, that.mRange);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal objects get equal hashes.
    return Objects.hash(mFilter, mLens, mModel, mSerialNumber, mRange);
  }

  @Override
  public String toString() {
    return "CameraInformation [mFilter=" + getFilter() + ", mLens=" + getLens()
        + ", mModel=" + getModel() + ", mSerialNumber=" + getSerialNumber()
        + ", mRange=" + getRange() + "]";
  }
}
