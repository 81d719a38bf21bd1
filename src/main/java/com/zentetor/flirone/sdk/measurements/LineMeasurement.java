/*
 * Full-length line across a frame of maxWidth by maxHeight, either horizontal or vertical, with
 * the two cases told apart by position and size.
 */
package com.zentetor.flirone.sdk.measurements;

public class LineMeasurement extends AreaMeasurement
{
  private final int mMaxHeight;
  private final int mMaxWidth;

  public LineMeasurement(int ident, int maxWidth, int maxHeight)
  {
    super(ident);
    this.mMaxWidth = maxWidth;
    this.mMaxHeight = maxHeight;
  }

  public void flip()
  {
    // With maxWidth 640 and maxHeight 480, a horizontal line of width 639 becomes a vertical line
    // at (319, 0) with height 479, and flipping it back puts it at (0, 239) with width 639.
    if (isHorizontal())
    {
      setPosition(getWidth() / 2, 0);
      setSize(0, this.mMaxHeight - 1);
    }
    else
    {
      setPosition(0, getHeight() / 2);
      setSize(this.mMaxWidth - 1, 0);
    }
  }

  public boolean isHorizontal()
  {
    // Horizontal means starting at x 0 and spanning maxWidth - 1.
    return (getX() == 0) && (getWidth() == this.mMaxWidth - 1);
  }
}
