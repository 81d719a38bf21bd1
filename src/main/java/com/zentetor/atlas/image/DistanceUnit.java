package com.zentetor.atlas.image;

/**
 * Unit used for distance measurements.
 */
public enum DistanceUnit {

  /**
   * Distance is measured in meters.
   */
  METER,
  /**
   * Distance is measured in feet.
   */
  FEET
}
