/*
 * Immutable value holding four integer orientation readings, set once through the constructor and
 * compared by value.
 */
package com.zentetor.atlas.image;

import java.util.Objects;

/**
 * Class containing compass information about an image.
 * Gets compass information when running on compass enabled device
 */
public class CompassInformation {
  private final int mDegrees;
  private final int mPitch;
  private final int mRoll;
  private final int mTilt;

  /**
   * Package-private, so code outside this package can read instances but must get them from
   * package code.
   */
  CompassInformation(final int degrees, final int pitch, final int roll, final int tilt) {
    mDegrees = degrees;
    mPitch = pitch;
    mRoll = roll;
    mTilt = tilt;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CompassInformation)) {
      return false;
    }
    CompassInformation that = (CompassInformation) o;
    // Equal only when all four readings match exactly; hashCode uses the same four, so equal
    // objects share a hash.
    return mDegrees == that.mDegrees
        && mPitch == that.mPitch
        && mRoll == that.mRoll
        && mTilt == that.mTilt;
  }

  public int getDegrees() {
    return mDegrees;
  }
  public int getPitch() {
    return mPitch;
  }
  public int getRoll() {
    return mRoll;
  }

  public int getTilt() {
    return mTilt;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mDegrees, mPitch, mRoll, mTilt);
  }
}
