package com.zentetor.atlas.image;

/**
 * Class containing a RGB color.
 */
public class FlirColor {
  public final byte r;
  public final byte g;
  public final byte b;
  public final byte a;

  /**
   * The alpha for this color is set to 0xFF (meaning fully opaque).
   *
   * @param r Amount of red (0 - 255)
   * @param g Amount of green (0 - 255)
   * @param b Amount of blue (0 - 255)
   */
  public FlirColor(final byte r, final byte g, final byte b) {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = (byte) 0xFF;
  }

  /**
   * Specifying all RGBA values.
   *
   * @param r Red
   * @param g Green
   * @param b Blue
   * @param a Alpha
   */
  public FlirColor(final byte r, final byte g, final byte b, final byte a) {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = a;
  }

  /**
   * Unpacks from high byte to low: 0x11223344 gives r=0x11, g=0x22, b=0x33, a=0x44.
   */
  private FlirColor(final int color) {
    r = (byte) ((color >> 24) & 0xff);
    g = (byte) ((color >> 16) & 0xff);
    b = (byte) ((color >> 8) & 0xff);
    a = (byte) (color & 0xff);
  }

  /**
   * @param r Red value (0 - 255)
   * @param g Green value (0 - 255)
   * @param b Blue value (0 - 255)
   * @exception IllegalArgumentException r, g or b have a value larger than 255.
   */
  public FlirColor(final int r, final int g, final int b) {
    // Only the upper bound is checked; each cast keeps the low byte, so -1 is stored as 0xFF.
    if (r > 0xFF || g > 0xFF || b > 0xFF) {
      throw new IllegalArgumentException("Color value must be in range 0 - 255");
    }
    this.r = (byte) r;
    this.g = (byte) g;
    this.b = (byte) b;
    this.a = (byte) 0xFF;
  }

  @Override
  public boolean equals(Object o) {
    // Channels are compared as unsigned 0-255 values after masking with 0xFF.
    return (o instanceof FlirColor) && ((0xFF & ((FlirColor) o).r)
        == (0xFF & this.r)) && ((0xFF & ((FlirColor) o).g) == (0xFF & this.g))
        && ((0xFF & ((FlirColor) o).b)
        == (0xFF & this.b)) && ((0xFF & ((FlirColor) o).a) == (0xFF & this.a));
  }

  @Override
  public int hashCode() {
    // Sums signed bytes, so 0xFF adds -1; equal colors still produce equal hashes.
    return r + g + b + a;
  }

  @Override
  public String toString() {
    // Prints signed bytes, so a channel of 255 appears as -1.
    return "FlirColor: r=" + r + ", g=" + g + ", b=" + b + ", a=" + a;
  }
}
