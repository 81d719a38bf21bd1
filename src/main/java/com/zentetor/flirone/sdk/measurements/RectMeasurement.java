/*
 * Rectangular area measurement; all of its behaviour, including a free width and height, comes
 * from AreaMeasurement.
 */
package com.zentetor.flirone.sdk.measurements;

public class RectMeasurement extends AreaMeasurement
{
  public RectMeasurement(int ident)
  {
    super(ident);
  }
}
