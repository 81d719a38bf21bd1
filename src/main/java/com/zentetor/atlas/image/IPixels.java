package com.zentetor.atlas.image;

/**
 * Interface to be used when accessing ImageData.
 */
interface IPixels {

  int getHeight();

  /**
   * The pixel data returned from this call must be locked before read access and unlocked before
   * write access.
   * The lockPixel and unlockPixel does not do any locking and they exists only because of better
   * readability.
   *
   * @return the pixel data
   * @see #lockPixelData
   * @see #unlockPixelData
   */
  byte[] getPixelData();

  ImagePixelFormat getPixelFormat();

  int getStride();

  int getWidth();

  /**
   * Pair each call with unlockPixelData. Nothing is locked; the pair only marks where the pixel
   * data is read.
   */
  void lockPixelData();

  void setSize(int width, int height);

  void unlockPixelData();
}
