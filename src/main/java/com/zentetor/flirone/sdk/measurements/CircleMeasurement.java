/*
 * Circular area whose size is kept square and read as a radius of half the width.
 */
package com.zentetor.flirone.sdk.measurements;

public class CircleMeasurement extends AreaMeasurement
{
  public CircleMeasurement(int ident)
  {
    super(ident);
  }

  /**
   * Uses integer division, so a width of 11 gives a radius of 5.
   */
  public final int getRadius()
  {
    return getWidth() / 2;
  }

  public final void setRadius(int radius)
  {
    // A radius of 5 becomes a 10 by 10 size, passing through the square check in the override
    // below.
    int diameter = radius * 2;
    setSize(diameter, diameter);
  }

  @Override
  @Deprecated
  public void setSize(int width, int height)
  {
    // Non-square sizes throw, which keeps width and height equal so the radius stays well defined.
    if (width != height) {
      throw new IllegalArgumentException("Unsupported size");
    }
    super.setSize(width, height);
  }
}
