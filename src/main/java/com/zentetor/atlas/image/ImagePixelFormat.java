package com.zentetor.atlas.image;

/**
 * Enum with supported pixel formats.
 */
enum ImagePixelFormat {
  /**
   * Pixel format is undefined.
   */
  FORMAT_UNDEFINED,
  /**
   * Pixel format is 8 bits unsigned.
   */
  FORMAT_8U,

  /**
   * Pixel format is 16 bits unsigned.
   */
  FORMAT_16U,

  /**
   * Pixel format is 32 bits per pixel with alpha.
   */
  FORMAT_32BPP_ARGB,

  /**
   * Pixel format is 24 bits per pixel rgb.
   */
  FORMAT_24BPP_RGB,

  /**
   * Pixel format is 32 bits float.
   */
  FORMAT_32F,

  /**
   * Pixel format is 32 bits signed.
   */
  FORMAT_32S,

  /**
   * Pixel format is 32 bits float, three planes.
   */
  FORMAT_32F_C3
}
