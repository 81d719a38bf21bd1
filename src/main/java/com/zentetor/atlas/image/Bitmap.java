package com.zentetor.atlas.image;

import android.os.Build;

import java.nio.ByteBuffer;

/**
 * This class wraps a standard Android Bitmap.
 *
 * <br> <br> Example:<br>
 * <pre>{@code
 * Bitmap bitmap = Bitmap.createBitmap(320, 240, JavaImageBuffer.Format.ARGB_8888);
 * ImageView imageView = (ImageView) findViewById(R.id.imageView);
 * imageView.setImageBitmap(bitmap.getBitMap());
 *
 * }</pre>
 */
public class Bitmap {
  /**
   * Width, height and allocation size are all read from this platform bitmap.
   */
  private final android.graphics.Bitmap mBitmap;

  /**
   * Buffer the bitmap was created from, or null.
   */
  private final JavaImageBuffer mJavaImageBuffer;

  /**
   * Bitmap member is passed to constructor.
   *
   * @param bitmap {@code Bitmap} bitmap
   */
  Bitmap(final android.graphics.Bitmap bitmap) {
    this.mBitmap = bitmap;
    // Null here makes getBuffer return null for bitmaps not built from a JavaImageBuffer.
    this.mJavaImageBuffer = null;
  }

  /**
   * Bitmap member and JavaImageBuffer member is passed to constructor.
   *
   * @param bitmap          {@code Bitmap} bitmap
   * @param javaImageBuffer JavaImageBuffer which the bitmap inherits the properties from
   */
  Bitmap(final android.graphics.Bitmap bitmap, final JavaImageBuffer javaImageBuffer) {
    this.mBitmap = bitmap;
    this.mJavaImageBuffer = javaImageBuffer;
  }

  /**
   * Create a Bitmap instance with the passed in width and height and requested pixel format.
   *
   * @param imageWidth  image width
   * @param imageHeight image height
   * @param pixelFormat PixelFormat used to create the bitmap.
   *                    @see JavaImageBuffer.Format
   * @return {@code Bitmap} wrapper
   */
  public static Bitmap createBitmap(final int imageWidth, final int imageHeight,
                                    final JavaImageBuffer.Format pixelFormat) {
    android.graphics.Bitmap bitmap = null;

    // ARGB_8888 is the only config on either branch, since Format has no other constant.
    android.graphics.Bitmap.Config bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
    // API 26 and later use the four-argument overload with hasAlpha true; older levels use the
    // three-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      switch (pixelFormat) {
        case ARGB_8888:
          bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
          break;
        // Reached only if Format gains a constant; below API 26 the format is not checked and
        // ARGB_8888 is used anyway.
        default:
          throw new RuntimeException("unable to find config enum");
      }

      bitmap = android.graphics.Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig, true);
    } else {
      bitmap = android.graphics.Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);
    }

    return new Bitmap(bitmap);
  }

  /**
   * Create a Bitmap instance with the passed in buffer.
   *
   * @param buffer {@code JavaImageBuffer} buffer.
   * @return {@code Bitmap} wrapper
   */
  public static Bitmap createBitmap(final JavaImageBuffer buffer) {
    // The bitmap is always ARGB_8888 and buffer.format is not checked, so pixelBuffer must hold at
    // least width*height*4 bytes in that layout. For 320x240 that is 307200 bytes; fewer makes
    // copyPixelsFromBuffer throw.
    final android.graphics.Bitmap bitmap = android.graphics.Bitmap
        .createBitmap(buffer.width, buffer.height, android.graphics.Bitmap.Config.ARGB_8888);
    // The array itself is wrapped, not duplicated; the copy into the bitmap happens in
    // copyPixelsFromBuffer.
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer.pixelBuffer));
    // The buffer reference is kept so getBuffer can return it.
    return new Bitmap(bitmap, buffer);
  }

  /**
   * Get size of allocation for the bitmap.
   *
   * @return size in bytes
   */
  public long getAllocationByteCount() {
    return mBitmap.getAllocationByteCount();
  }

  /**
   * Get encapsulated standard Bitmap instance.
   *
   * @return {@code Bitmap} - encapsulated standard Bitmap instance
   */
  public android.graphics.Bitmap getBitMap() {
    return mBitmap;
  }

  /**
   * Get JavaImageBuffer if this bitmap was constructed using a JavaImageBuffer
   *
   * @return JavaImageBuffer
   */
  public JavaImageBuffer getBuffer() {
    return mJavaImageBuffer;
  }

  /**
   * Get height of the bitmap image.
   *
   * @return height
   */
  public int getHeight() {
    return mBitmap.getHeight();
  }

  /**
   * Get width of the bitmap image.
   *
   * @return width
   */
  public int getWidth() {
    return mBitmap.getWidth();
  }

  /**
   * Frees the pixel array associated with this bitmap, as well as the {@code Bitmap} object
   * itself. This method can free up a large amount of memory that is tied to the pixels of
   * the bitmap.
   */
  public void recycle() {
    // Only the platform bitmap is freed; the JavaImageBuffer reference, if any, is kept.
    mBitmap.recycle();
  }
}
