package com.zentetor.atlas.image;

import java.util.Arrays;
import java.util.Objects;

/**
 * ImageBuffer implementation using Java structures over native.
 */
public class JavaImageBuffer {

  /**
   * Simple enumeration that describes pixel formats supported in this structure.
   */
  public enum Format {
    /**
     * Color pane is represented by uint32 value. This is the only format supported at the moment.
     */
    ARGB_8888
  }

  /**
   * Pixels buffer.
   */
  public final byte[] pixelBuffer = null;

  /**
   * Images height.
   */
  public final int height;

  /**
   * Images width.
   */
  public final int width;

  /**
   * Images stride. Length in bytes of a single row of pixels.
   */
  public final int stride;

  /**
   * Pixel format of the buffer.
   */
  public final Format format;

  /**
   * Marks an empty buffer: -1 dimensions and a null format. Passing it to Bitmap.createBitmap
   * fails on the negative size.
   */
  public JavaImageBuffer() {
    height = -1;
    width = -1;
    stride = -1;
    format = null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JavaImageBuffer that = (JavaImageBuffer) o;
    // Pixel contents are compared with Arrays.equals, not by array identity.
    return height == that.height && width == that.width && stride == that.stride && Arrays
        .equals(pixelBuffer, that.pixelBuffer) && format == that.format;
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(height, width, stride, format);
    // Mixes in Arrays.hashCode so buffers with equal contents hash alike, matching equals.
    result = 31 * result + Arrays.hashCode(pixelBuffer);
    return result;
  }
}
