package com.zentetor.atlas.image;

/**
 * Representation of an element in the image class hierarchy.
 */
public enum ImageType {
  /**
   * This {@link ImageBase} instance is a single ThermalImage element.
   */
  THERMAL_IMAGE,
  /**
   * This {@link ImageBase} instance is a single VisualImage element.
   */
  VISUAL_IMAGE,
  /**
   * This {@link ImageBase} instance is a single ThermalImageFile element.
   */
  THERMAL_IMAGE_FILE,
  /**
   * This {@link ImageBase} instance is a single ThermalSequenceFile element.
   */
  THERMAL_SEQUENCE_FILE,
  /**
   * This {@link ImageBase} instance is a single UnsupportedImage element.
   */
  UNSUPPORTED_IMAGE,
}
