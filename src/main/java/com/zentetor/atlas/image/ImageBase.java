package com.zentetor.atlas.image;

import java.util.Date;

/**
 * Base class for instantiating image types.
 * <br> <br> Example:<br>
 * <pre>{@code
 * // Creating a ThermalImage
 * ImageFactory factory = ImageFactory.getInstance();
 * ThermalImage thermalImage = (ThermalImage) factory.createImage(ImageType.THERMAL_IMAGE);
 *
 * // Creating a ThermalImageFile
 * String imagePath = Environment.getExternalStorageDirectory() + "/" + "image.bmt";
 * ImageBase image = factory.createImage(imagePath);
 * // Change type of image
 * ThermalImageFile file = (ThermalImageFile) image;
 *
 * }</pre>
 * @see ImageFactory
 * @see ThermalImage
 * @see VisualImage
 * @see UnsupportedImage
 */
public abstract class ImageBase {
  protected long mNativeObjectPointer = 0;

  ImageBase() {
  }

  /**
   * Get size of image buffer.
   *
   * @return size in bytes
   */
  public long getSize() {
    // Each call fetches getImage() again. Size is the byte length of pixelBuffer, not width times
    // height: a tightly packed 320x240 ARGB_8888 buffer gives 320*240*4 = 307200.
    return getImage().pixelBuffer.length;
  }

  /**
   * Get height of image.
   *
   * @return height
   */
  public int getHeight() {
    return getImage().height;
  }

  /**
   * Get width of image.
   *
   * @return width
   */
  public int getWidth() {
    return getImage().width;
  }

  /**
   * Get compass information for current image.
   *
   * @return object containing compass information
   */
  public CompassInformation getCompassInformation() {
    // Whatever native code returns is passed through unchanged, null included.
    return getCompassInformationNative();
  }

  /**
   * Get the date when this object was created.
   *
   * @return date
   */
  public abstract Date getDateCreated();

  /**
   * Get GPS information for current image.
   *
   * @return object containing GPS information
   * @hide
   */
  public native GpsInfo getGpsInformation();

  /**
   * Get the pixel data.
   *
   * @return pixel data for this image
   * @hide
   */
  public abstract JavaImageBuffer getImage();

  /**
   * Get image type of this object.
   * Examples of image type can be a thermal image original from a camera or a split file.
   *
   * @return image type
   */
  public abstract ImageType getType();

  /**
   * Rotate the incoming image 90, 180, or 270 degrees.
   *
   * @param rotation angle of rotation
   */
  void rotate(final RotationAngle rotation) {
    int degrees = 0;
    // A null rotation throws NullPointerException at this switch.
    switch (rotation) {
      case ROTATION_ANGLE_90_DEGREES:
        degrees = 90;
        break;
      case ROTATION_ANGLE_180_DEGREES:
        degrees = 180;
        break;
      case ROTATION_ANGLE_270_DEGREES:
        degrees = 270;
        break;
      // Any constant other than the three listed maps to 0 degrees.
      default:
        degrees = 0;
        break;
    }
    rotateNative(degrees);
  }

  /**
   * Set compass information for current image.
   *
   * @param compassInformation object containing compass information
   */
  public void setCompassInformation(final CompassInformation compassInformation) {
    // Only the four getter values reach native code; a null argument throws NullPointerException.
    setCompassInformationNative(compassInformation.getDegrees(), compassInformation.getPitch(),
        compassInformation.getRoll(), compassInformation.getTilt());
  }

  /**
   * Set GPS information for current image.
   *
   * @param gpsInfo object containing GPS information
   */
  public void setGpsInformation(final GpsInfo gpsInfo) {
    // Only latitude and longitude are passed on. Altitude, timestamp, validity and the other
    // GpsInfo fields are dropped.
    setGpsInfoNative(gpsInfo.getLatitude(), gpsInfo.getLongitude());
  }

  private native CompassInformation getCompassInformationNative();

  private native void rotateNative(final int degrees);

  private native void setCompassInformationNative(final int degrees, final int pitch, final int
      roll, final int tilt);

  private native void setGpsInfoNative(double latitude, double longitude);
}
