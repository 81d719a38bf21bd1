// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a JPEG or PNG image, scaled, placed by its top left corner (by its centre with Align.CENTER)
// and turned clockwise by its angle about that point.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Align;
import com.dravomex.dynamicpdf.PageElement;
import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
    private float mAngle;
    private Align mAlign = Align.LEFT;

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

    public Image(String filePath, float x, float y, float scale) throws IOException {
        this(Files.readAllBytes(new File(filePath).toPath()), x, y, scale);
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

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        mAngle = angle;
    }

    public Align getAlign() {
        return mAlign;
    }

    public void setAlign(Align align) {
        mAlign = align;
    }

    @Override
    public void draw(PageWriter writer) throws IOException {
        PDImageXObject image = PDImageXObject.createFromByteArray(writer.getDocument(), mData, getStrID());
        float width = getWidth();
        float height = getHeight();
        float left = mAlign == Align.CENTER ? mX - width / 2 : mX;
        float top = mAlign == Align.CENTER ? mY - height / 2 : mY;
        Matrix matrix = Matrix.getTranslateInstance(writer.pdfX(left), writer.pdfY(top));
        matrix.concatenate(Matrix.getRotateInstance(Math.toRadians(-mAngle), 0, 0));
        matrix.concatenate(Matrix.getTranslateInstance(0, -height));
        matrix.concatenate(Matrix.getScaleInstance(width, height));
        writer.getContentStream().drawImage(image, matrix);
    }
}
