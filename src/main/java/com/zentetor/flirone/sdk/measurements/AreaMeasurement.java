/*
 * Base for shaped measurement regions, adding a width and height, an average-visibility flag and
 * two SpotMeasurement children for the coldest and hottest points, both enabled at construction.
 * Min and max visibility just toggle the children's enabled state, and the markers count as
 * visible only when both children are enabled.
 */
package com.zentetor.flirone.sdk.measurements;

public abstract class AreaMeasurement extends Measurement
{
  static final int MAX_IDENT = 27;
  static final int MIN_IDENT = 26;

  private final Measurement mColdSpot;
  private final Measurement mHotSpot;

  private boolean mAvgEnabled;
  private int mHeight;
  private int mWidth;

  AreaMeasurement(int ident)
  {
    super(ident);
    // Child ids are offset by this object's hashCode, so with a hash of 1000 the cold spot gets id
    // 1026 and the hot spot gets 1027.
    this.mColdSpot = new SpotMeasurement(MIN_IDENT + hashCode());
    this.mColdSpot.setEnabled(true);
    this.mHotSpot = new SpotMeasurement(MAX_IDENT + hashCode());
    this.mHotSpot.setEnabled(true);
    this.mAvgEnabled = true;
  }

  public boolean GetAvgVisible()
  {
    return this.mAvgEnabled;
  }

  public boolean GetMarkersVisible()
  {
    // Returns false as soon as either spot is disabled, even if the other is still shown.
    return this.mHotSpot.isEnabled() && this.mColdSpot.isEnabled();
  }

  public boolean GetMaxVisible()
  {
    return this.mHotSpot.isEnabled();
  }

  public boolean GetMinVisible()
  {
    return this.mColdSpot.isEnabled();
  }

  @Override
  public void ResetSettings()
  {
    this.mAvgEnabled = true;
    SetMarkersVisible(true);
  }

  public void SetAvgVisible(boolean visible)
  {
    this.mAvgEnabled = visible;
  }

  public void SetMarkersVisible(boolean visible) {}

  public void SetMaxVisible(boolean visible)
  {
    this.mHotSpot.setEnabled(visible);
  }

  public void SetMinVisible(boolean visible)
  {
    this.mColdSpot.setEnabled(visible);
  }

  public Measurement getColdSpot()
  {
    return this.mColdSpot;
  }

  public int getHeight()
  {
    return this.mHeight;
  }

  public Measurement getHotSpot()
  {
    return this.mHotSpot;
  }

  public int getWidth()
  {
    return this.mWidth;
  }

  /**
   * Stores the values without any bounds check; subclasses override this to restrict the shape.
   */
  public void setSize(int width, int height)
  {
    this.mWidth = width;
    this.mHeight = height;
  }
}
