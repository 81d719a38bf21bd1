package com.zentetor.atlas.image;

import java.util.Date;

/**
 * The VisualImage class holds information of image and alignment data from an
 * external visual image.
 */
public final class VisualImage extends ImageBase {

    private static final String TAG = VisualImage.class.getSimpleName();

    private Bitmap mImage;
    private AlignmentData mAlignmentData;

    VisualImage() {

    }

    /**
     * Returns AlignmentData belonging to this visual image.
     */
    AlignmentData getAlignmentData() {
        return mAlignmentData;
    }

    void setAlignmentData(AlignmentData alignmentData) {
        mAlignmentData = alignmentData;
    }

    @Override
    public ImageType getType() {
        return ImageType.VISUAL_IMAGE;
    }

    @Override
    public JavaImageBuffer getImage() {
        return mImage.getBuffer();
    }

    @Override
    public Date getDateCreated() {
        // Returns null rather than throwing as UnsupportedImage does, so callers must handle a
        // missing date.
        return null;
    }

}
