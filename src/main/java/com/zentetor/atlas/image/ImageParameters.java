package com.zentetor.atlas.image;

import java.util.Objects;

/**
 * This class can be used to set and get certain image parameters.
 * e.g. The distance parameter is used for calculating the object temperature.
 */
public final class ImageParameters {
  /**
   * The no-argument constructor leaves every field at 0.0. No setter validates its input, so
   * negative, NaN or out-of-range values are stored as given.
   */
  private double mAtmosphericTemperature;
  private double mDistance;
  private double mEmissivity;
  private double mExternalOpticsTemperature;
  private double mExternalOpticsTransmission;
  private double mReflectedTemperature;
  private double mRelativeHumidity;
  private double mTransmission;

  /**
   * Constructor.
   */
  public ImageParameters() {
  }

  /**
   * Copy Constructor.
   *
   * @param imageParameters ImageParameters
   */
  public ImageParameters(final ImageParameters imageParameters) {
    // Copies all eight fields by value; a null argument throws NullPointerException. A field added
    // to the class must also be copied here, or copies will silently keep 0.0 for it.
    mAtmosphericTemperature = imageParameters.mAtmosphericTemperature;
    mDistance = imageParameters.mDistance;
    mEmissivity = imageParameters.mEmissivity;
    mExternalOpticsTemperature = imageParameters.mExternalOpticsTemperature;
    mExternalOpticsTransmission = imageParameters.mExternalOpticsTransmission;
    mReflectedTemperature = imageParameters.mReflectedTemperature;
    mRelativeHumidity = imageParameters.mRelativeHumidity;
    mTransmission = imageParameters.mTransmission;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ImageParameters)) {
      return false;
    }
    ImageParameters that = (ImageParameters) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. This
    // keeps equals consistent with hashCode, which boxes the same eight doubles.
    return Double.compare(that.mAtmosphericTemperature, mAtmosphericTemperature) == 0
        && Double.compare(that.mDistance, mDistance) == 0
        && Double.compare(that.mEmissivity, mEmissivity) == 0
        && Double.compare(that.mExternalOpticsTemperature, mExternalOpticsTemperature) == 0
        && Double.compare(that.mExternalOpticsTransmission, mExternalOpticsTransmission) == 0
        && Double.compare(that.mReflectedTemperature, mReflectedTemperature) == 0
        && Double.compare(that.mRelativeHumidity, mRelativeHumidity) == 0
        && Double.compare(that.mTransmission, mTransmission) == 0;
  }

  /**
   * Get the atmospheric temperature used for calculations.
   *
   * @return temperature in Kelvin.
   */
  public double getAtmosphericTemperature() {
    // The value is in Kelvin, so 20 degrees Celsius is stored as 293.15.
    return mAtmosphericTemperature;
  }

  /**
   * Get distance.
   *
   * @return distance
   */
  public double getDistance() {
    return mDistance;
  }

  /**
   * Get the emissivity used for calculations.
   *
   * @return emissivity
   */
  public double getEmissivity() {
    // Emissivity is returned as stored; no range such as 0 to 1 is enforced here.
    return mEmissivity;
  }

  /**
   * Get the external optics temperature used for calculations.
   *
   * @return temperature in Kelvin
   */
  public double getExternalOpticsTemperature() {
    return mExternalOpticsTemperature;
  }

  /**
   * Get the external optics transmission used for calculations.
   *
   * @return transmission
   */
  public double getExternalOpticsTransmission() {
    return mExternalOpticsTransmission;
  }

  /**
   * Get the reflected temperature used for calculations.
   *
   * @return temperature in Kelvin
   */
  public double getReflectedTemperature() {
    return mReflectedTemperature;
  }

  /**
   * Get relative humidity.
   *
   * @return relative humidity
   */
  public double getRelativeHumidity() {
    return mRelativeHumidity;
  }

  /**
   * Get the transmission used for calculations.
   *
   * @return transmission
   */
  public double getTransmission() {
    return mTransmission;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the eight fields compared in equals; keep both lists in step when adding a
    // field.
    return Objects.hash(mAtmosphericTemperature, mDistance, mEmissivity,
        mExternalOpticsTemperature, mExternalOpticsTransmission,
        mReflectedTemperature, mRelativeHumidity, mTransmission);
  }

  /**
   * Set the value of the atmospheric temperature used for calculations.
   *
   * @param temperature atmospheric temperature in Kelvin
   */
  public void setAtmosphericTemperature(final double temperature) {
    // No unit conversion is done. A Celsius value such as 20 is stored as 20 and read back as 20
    // Kelvin.
    mAtmosphericTemperature = temperature;
  }

  /**
   * Set distance to the scene.
   *
   * @param distance distance to the scene
   */
  public void setDistance(final double distance) {
    // The distance is stored as given; no unit is attached or converted here.
    mDistance = distance;
  }

  /**
   * Set the value of the emissivity used for calculations.
   *
   * @param emissivity emissivity
   */
  public void setEmissivity(final double emissivity) {
    mEmissivity = emissivity;
  }

  /**
   * Set the value of the external optics temperature used for calculations.
   *
   * @param temperature external optics temperature in Kelvin
   */
  public void setExternalOpticsTemperature(final double temperature) {
    mExternalOpticsTemperature = temperature;
  }

  /**
   * Set the value of the external optics transmission used for calculations.
   *
   * @param transmission external optics transmission
   */
  public void setExternalOpticsTransmission(final double transmission) {
    mExternalOpticsTransmission = transmission;
  }

  /**
   * Set the value of the reflected temperature used for calculations.
   *
   * @param temperature reflected temperature in Kelvin
   */
  public void setReflectedTemperature(final double temperature) {
    // Like the other temperatures, expects Kelvin and stores the number unchanged.
    mReflectedTemperature = temperature;
  }

  /**
   * Set relative humidity value used for calculations.
   *
   * @param humidity relative humidity
   */
  public void setRelativeHumidity(final double humidity) {
    mRelativeHumidity = humidity;
  }

  /**
   * Set the transmission used for calculations.
   *
   * @param transmission transmission
   */
  public void setTransmission(final double transmission) {
    mTransmission = transmission;
  }

  @Override
  public String toString() {
    // Reads through the getters, so the printed values are exactly what callers see.
    return "ImageParameters [mAtmosphericTemperature=" + getAtmosphericTemperature()
        + ", mDistance=" + getDistance()
        + ", mEmissivity=" + getEmissivity()
        + ", mExternalOpticsTemperature=" + getExternalOpticsTemperature()
        + ", mExternalOpticsTransmission=" + getExternalOpticsTransmission()
        + ", mReflectedTemperature=" + getReflectedTemperature()
        + ", mRelativeHumidity=" + getRelativeHumidity()
        + ", mTransmission=" + getTransmission()
        + "]";
  }
}
