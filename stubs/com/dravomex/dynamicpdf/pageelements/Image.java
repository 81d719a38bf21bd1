// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a JPEG or PNG image, scaled, placed by its top left corner.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Align;
import com.dravomex.dynamicpdf.PageElement;
import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class Image extends PageElement implements IArea {
    private final byte[] mData;
    private final int mPixelWidth;
    private final int mPixelHeight;
    private final float mX;
    private float mY;
    private final float mScaleX;
    private float mScaleY;

    public Image(byte[] data, float x, float y, float scale) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            throw new IOException("Not an image");
        }
        ImageReader reader = readers.next();
        reader.setInput(input);
        mData = data;
        mPixelWidth = reader.getWidth(0);
        mPixelHeight = reader.getHeight(0);
        reader.dispose();
        mX = x;
        mY = y;
        mScaleX = scale;
        mScaleY = scale;
    }

    @Override
    public float getX() {
        return mX;
    }

    @Override
    public float getY() {
        return mY;
    }

    @Override
    public void setY(float y) {
        mY = y;
    }

    @Override
    public float getWidth() {
        return mPixelWidth * mScaleX;
    }

    @Override
    public float getHeight() {
        return mPixelHeight * mScaleY;
    }

    @Override
    public void setHeight(float height) {
        mScaleY = height / mPixelHeight;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    /** Not turned: nothing here turns an image. */
    public float getAngle() {
        return 0;
    }

    public Align getAlign() {
        return Align.LEFT;
    }

    @Override
    public void draw(PageWriter writer) throws IOException {
        PDImageXObject image = PDImageXObject.createFromByteArray(writer.getDocument(), mData, getStrID());
        float height = getHeight();
        writer.getContentStream().drawImage(image, writer.pdfX(mX), writer.pdfY(mY) - height, getWidth(), height);
    }
}
