/*
 * Single-point measurement with nothing to reset beyond the shared state in Measurement.
 */
package com.zentetor.flirone.sdk.measurements;

public final class SpotMeasurement extends Measurement
{
  public SpotMeasurement(int ident)
  {
    super(ident);
  }

  @Override
  public void ResetSettings() {}
}
