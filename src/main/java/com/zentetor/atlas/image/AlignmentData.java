package com.zentetor.atlas.image;

/**
 * Class containing alignment data.
 */
class AlignmentData {
  /**
   * Width of the infrared image buffer.
   */
  private int mWidth;

  /**
   * Height of the infrared image buffer.
   */
  private int mHeight;

  /**
   * Panning x of the infrared image buffer.
   */
  private int mPanX;

  /**
   * Panning y of the infrared image buffer.
   */
  private int mPanY;

  /**
   * Rotation of the infrared image buffer.
   */
  private float mRotation;

  /**
   * Zoom of the infrared image buffer.
   */
  private float mZoom;

  /**
   * Plain holder: no setter checks its value, so width, height and pan may be zero or negative and
   * are stored as given.
   */
  public int getHeight() {
    return mHeight;
  }

  /**
   * Get panning x.
   *
   * @return panning x.
   */
  public int getPanX() {
    return mPanX;
  }

  /**
   * Get panning y.
   *
   * @return panning y.
   */
  public int getPanY() {
    return mPanY;
  }

  /**
   * Get rotation.
   *
   * @return rotation.
   */
  public float getRotation() {
    return mRotation;
  }

  /**
   * Width and height are set independently; nothing keeps them consistent with any buffer.
   */
  public int getWidth() {
    return mWidth;
  }

  /**
   * Get zoom.
   *
   * @return zoom.
   */
  public float getZoom() {
    return mZoom;
  }
  public void setHeight(final int height) {
    this.mHeight = height;
  }

  /**
   * Set panning x.
   *
   * @param panX panning x.
   */
  public void setPanX(final int panX) {
    this.mPanX = panX;
  }

  /**
   * Set panning y.
   *
   * @param panY panning y.
   */
  public void setPanY(final int panY) {
    this.mPanY = panY;
  }

  /**
   * Set rotation.
   *
   * @param rotation rotation.
   */
  public void setRotation(final float rotation) {
    this.mRotation = rotation;
  }

  public void setWidth(final int width) {
    this.mWidth = width;
  }

  /**
   * Set zoom.
   *
   * @param zoom zoom.
   */
  public void setZoom(final float zoom) {
    this.mZoom = zoom;
  }

  /**
   * Lists all six fields; add new fields here too so they appear in logs.
   */
  @Override
  public String toString() {
    return "AlignmentData [mWidth=" + mWidth + ", mHeight=" + mHeight
        + ", mPanX=" + mPanX + ", mPanY=" + mPanY + ", mRotation="
        + mRotation + ", mZoom=" + mZoom + "]";
  }
}
