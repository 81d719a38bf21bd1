package com.zentetor.atlas.image;

import android.net.Uri;

import com.zentetor.atlas.log.AtlasLog;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Use this class to instantiate a specific subclass object of type {@link ImageBase}.
 *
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
 * @see ImageBase
 * @see ThermalImage
 * @see VisualImage
 * @see UnsupportedImage
 */
public class ImageFactory {
  private static final String TAG = "ImageFactory";

  /**
   * Singleton instance of ImageFactory.
   */
  private static ImageFactory mInstance;

  /**
   * Constructor.
   */
  private ImageFactory() {

  }

  /**
   * Get ImageFactory.
   *
   * @return ImageFactory instance
   */
  public static ImageFactory getInstance() {
    if (mInstance == null) {
      mInstance = new ImageFactory();
    }
    return mInstance;
  }

  /**
   * Create image by Uri.
   *
   * @param uri Uri
   * @return class which inherits {@link ImageBase}
   * @see ImageBase
   */
  public ImageBase createImage(final Uri uri) {

    // Always returns null; callers must check for it.
    return null;
  }

  /**
   * Create image by {@link ImageType}.
   *
   * @param type image type
   * @return class which inherits {@link ImageBase}
   * @see ImageBase
   */
  public ImageBase createImage(final ImageType type) {

    // Only THERMAL_IMAGE and VISUAL_IMAGE build images. Any other type, null included, yields an
    // UnsupportedImage carrying the reason instead of throwing.
    if (type == ImageType.THERMAL_IMAGE) {
      return new ThermalImage();
    } else if (type == ImageType.VISUAL_IMAGE) {
      return new VisualImage();
    }
    return new UnsupportedImage(new IllegalArgumentException("Not supported ImageType: " + type));
  }

  /**
   * Create image by path String.
   * <p/>
   * The argument to this function should contain the full file path.
   *
   * @param path String containing the path of the image.
   * @return class which inherits {@link ImageBase}
   * @see ImageBase
   */
  public ImageBase createImage(final String path) {
    // Logs before validation, so a null path is logged as "null".
    AtlasLog.entry(TAG, "createImage(): " + path);
    // Null, empty and nonexistent paths return an UnsupportedImage wrapping FileNotFoundException;
    // nothing is thrown.
    if (path == null || path.isEmpty() || !new File(path).exists()) {
      return new UnsupportedImage(new FileNotFoundException("File not found: " + path));
    }
    try {
      // Any Exception from ThermalImageFile is caught and wrapped, so callers never see one;
      // Errors still propagate.
      return new ThermalImageFile(path);
    } catch (Exception e) {
      return new UnsupportedImage(e);
    }
  }

  /**
   * Create image by byte array.
   *
   * @param pixels byte array
   * @return class which inherits {@link ImageBase}
   * @see ImageBase
   */
  public ImageBase createImage(final byte[] pixels) {
    // Always returns null, whatever the array holds; callers must check for it.
    return null;
  }

}
