package com.zentetor.atlas.image;

import java.util.Objects;

/**
 * Class containing Global Position System information about an image.
 * <p> Gets GPS information when running on GPS enabled device</p>
 */
public class GpsInfo {
  /**
   * The constructor sets only latitude and longitude. The other fields have no setter here and
   * keep 0, false or null.
   */
  private double mAltitude;
  private long mAltitudeRef;
  private double mDop;
  private final double mLatitude;
  private String mLatitudeRef;
  /**
   * Defaults to false, so isValid returns false for instances built by the constructor.
   */
  private boolean mIsValid;
  private final double mLongitude;
  private String mLongitudeRef;
  private String mMapDatum;
  private String mSatellites;
  private long mTimestamp;

  /**
   * GpsInfo member is passed to constructor.
   *
   * @param latitude  latitude
   * @param longitude longitude
   */
  GpsInfo(final double latitude, final double longitude) {
    mLatitude = latitude;
    mLongitude = longitude;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GpsInfo)) {
      return false;
    }
    GpsInfo gpsInfo = (GpsInfo) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
    // Objects.hash, which boxes the doubles.
    return Double.compare(gpsInfo.mAltitude, mAltitude) == 0
        && mAltitudeRef == gpsInfo.mAltitudeRef
        && Double.compare(gpsInfo.mDop, mDop) == 0
        && mIsValid == gpsInfo.mIsValid
        && mTimestamp == gpsInfo.mTimestamp
        && Double.compare(gpsInfo.mLatitude, mLatitude) == 0
        && Double.compare(gpsInfo.mLongitude, mLongitude) == 0
        && Objects.equals(mLatitudeRef, gpsInfo.mLatitudeRef)
        && Objects.equals(mLongitudeRef, gpsInfo.mLongitudeRef)
        && Objects.equals(mMapDatum, gpsInfo.mMapDatum)
        && Objects.equals(mSatellites, gpsInfo.mSatellites);
  }

  /**
   * Get altitude.
   *
   * @return altitude
   */
  public double getAltitude() {
    return mAltitude;
  }

  /**
   * Get altitude ref.
   *
   * @return altitude reference
   */
  public long getAltitudeRef() {
    return mAltitudeRef;
  }

  /**
   * Get dop.
   *
   * @return DOP
   */
  public double getDop() {
    return mDop;
  }

  /**
   * Get latitude.
   *
   * @return latitude
   */
  public double getLatitude() {
    return mLatitude;
  }

  /**
   * Get latitude ref.
   *
   * @return latitude reference
   */
  public String getLatitudeRef() {
    return mLatitudeRef;
  }

  /**
   * Get longitude.
   *
   * @return longitude
   */
  public double getLongitude() {
    return mLongitude;
  }

  /**
   * Get longitude ref.
   *
   * @return longitude reference
   */
  public String getLongitudeRef() {
    return mLongitudeRef;
  }

  /**
   * Get map datum.
   *
   * @return map datum
   */
  public String getMapDatum() {
    return mMapDatum;
  }

  /**
   * Get satellites.
   *
   * @return satellites
   */
  public String getSatellites() {
    return mSatellites;
  }

  /**
   * Get time stamp.
   *
   * @return time stamp
   */
  public long getTimestamp() {
    return mTimestamp;
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven fields equals compares, so equal instances hash alike.
    return Objects.hash(mAltitude, mAltitudeRef, mDop,
        mIsValid, mLatitudeRef, mLongitudeRef, mMapDatum,
        mSatellites, mTimestamp, mLatitude, mLongitude);
  }

  /**
   * Check if GPS information is valid.
   *
   * @return true if valid, otherwise false
   */
  public boolean isValid() {
    return mIsValid;
  }

  @Override
  public String toString() {
    // Only latitude and longitude are printed; two unequal instances can give the same string.
    return "GpsInfo: [lat=" + getLatitude() + ", lng=" + getLongitude() + "]";
  }
}
