/*
 * Common state for a measurement point or region: a fixed id, enabled and selected flags, a pixel
 * position and a temperature. Subclasses write the temperature through setTemperature, and
 * getTemperature converts it with TempUnit.valueOf, which treats the stored value as Kelvin.
 */
package com.zentetor.flirone.sdk.measurements;

public abstract class Measurement
{
  private final int mIdent;
  private boolean mIsEnabled;
  private boolean mIsSelected;
  private double mTemperature;
  private int mXPos;
  private int mYPos;

  Measurement()
  {
    // A measurement created without an id gets -1.
    this(-1);
  }

  Measurement(int ident)
  {
    this.mIdent = ident;
  }

  public abstract void ResetSettings();

  public int getId()
  {
    return mIdent;
  }

  public double getTemperature(TempUnit unit)
  {
    // A stored 300.0 read in CELSIUS gives 26.85, while UNKNOWN returns it unchanged.
    return unit.valueOf(mTemperature);
  }

  public int getX()
  {
    return mXPos;
  }

  public int getY()
  {
    return mYPos;
  }

  public boolean isEnabled()
  {
    return mIsEnabled;
  }

  public boolean isSelected()
  {
    return mIsSelected;
  }

  public void setEnabled(boolean enabled)
  {
    this.mIsEnabled = enabled;
  }

  public void setPosition(int x, int y)
  {
    this.mXPos = x;
    this.mYPos = y;
  }

  public void setSelected(boolean selected)
  {
    this.mIsSelected = selected;
  }

  protected synchronized void setTemperature(double temp)
  {
    this.mTemperature = temp;
  }

  @Override
  public String toString()
  {
    return "Measurement{mIdent=" + this.mIdent + ", mIsEnabled=" + this.mIsEnabled + ", mIsSelected=" + this.mIsSelected + ", mXPos=" + this.mXPos + ", mYPos=" + this.mYPos + ", mTemperature=" + this.mTemperature + ", this=" + super.toString() + "}";
  }
}
