/*
 * Sends each native method of the shadowed SystemImage on to one ImageEngine per shadow instance,
 * so that engine keeps the loaded image, span, palette, fusion, sketch and measure state from one
 * call to the next. The methods that show or create measure items and show external sensors also
 * pass the real SystemImage object to the engine. Every method returns the engine's answer.
 */
package com.zentetor.engine;

import android.graphics.Bitmap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native image library behind SystemImage (the natives the project's code
 * calls), as a Robolectric shadow; the work is done by ImageEngine on the stand-in formats
 * RadiometricJpeg (images) and Sequence (.csq). This package stays outside
 * robolectric.properties' instrumentedPackages: instrumenting a class drops the parameter
 * annotations that @ClassName matching needs.
 */
@Implements(className = ShadowSystemImage.SYSTEM_IMAGE)
public class ShadowSystemImage {

    // named, not imported, so the stand-in compiles before the classes it serves
    static final String SYSTEM_IMAGE = "com.zentetor.viewer.SystemImage";
    private static final String MEASURE_ITEM = "com.zentetor.viewer.manager.data.MeasureItem";
    private static final String MANAGER = "com.zentetor.viewer.interfaces.MeasureManagerInterface";

    @RealObject
    private Object mReal;

    private final ImageEngine mEngine = new ImageEngine();

    @Implementation
    protected void deinit() {
        mEngine.deinit();
    }

    @Implementation
    protected void loadImageNative(String sFile) {
        mEngine.load(sFile);
    }

    @Implementation
    protected Bitmap loadVideoNative(String sFile, int frameNo, Bitmap target) {
        return mEngine.loadVideo(sFile, frameNo, target);
    }

    @Implementation
    protected int readNumberOfFramesNative(String file) {
        return mEngine.frameCount(file);
    }

    /** Callers pass (frame, width, height, target file). */
    @Implementation
    protected int loadSnapshot(ByteBuffer frame, int width, int height, String path) {
        return mEngine.loadSnapshot(frame, width, height, path);
    }

    @Implementation
    protected Bitmap renderImageNative(Bitmap inBmp, boolean resize) {
        return mEngine.render(inBmp, resize);
    }

    @Implementation
    protected boolean isImageIR(String fileName) {
        return mEngine.isIR(fileName);
    }

    @Implementation
    protected boolean isImageFusion(String fileName) {
        return mEngine.isFusion(fileName);
    }

    @Implementation
    protected void storeImage(String fileName, Bitmap bmp) {
        mEngine.store(fileName, bmp);
    }

    @Implementation
    protected double getNumericImageInfo(int key, int units) {
        return mEngine.numericInfo(key, units);
    }

    @Implementation
    protected int getMaxSystemImageDescriptionLength() {
        return mEngine.maxDescription();
    }

    @Implementation
    protected void autoAdjust(boolean doLevel, boolean doAlpha) {
        mEngine.autoAdjust();
    }

    @Implementation
    protected String getPaletteName() {
        return mEngine.paletteName();
    }

    @Implementation
    protected int getSequenceFrequency() {
        return mEngine.frequency();
    }

    @Implementation
    protected float getZoomFactor() {
        return mEngine.zoom();
    }

    @Implementation
    protected void showMeasureItems(@ClassName(MANAGER) Object manager) {
        mEngine.showMeasureItems(mReal, manager);
    }

    @Implementation
    protected @ClassName(MEASURE_ITEM) Object createMeasureItem(@ClassName(MANAGER) Object mmi, int type, int x, int y) {
        return mEngine.createMeasureItem(mReal, mmi, type, x, y);
    }

    /** Callers pass (item, type, id, x, y, x2 or width, y2 or height, temperature unit). */
    @Implementation
    protected void updateMeasureItem(@ClassName(MEASURE_ITEM) Object item, int type, int id, int x, int y, int x2, int y2, int unit) {
        mEngine.updateMeasureItem(item, type, id, x, y, x2, y2, unit);
    }

    @Implementation
    protected void deleteMeasureItem(int type, int id) {
        mEngine.deleteMeasureItem(type, id);
    }

    /** Callers pass (item, type, id, mask, temperature unit). */
    @Implementation
    protected void setCalcMask(@ClassName(MEASURE_ITEM) Object item, int type, int id, int mask, int unit) {
        mEngine.setCalcMask(item, type, id, mask, unit);
    }

    /** Callers pass the column height. */
    @Implementation
    protected void getSpanColors(int height, Bitmap bitmap) {
        mEngine.spanColors(height, bitmap);
    }

    /** Callers pass a temperature unit ordinal. */
    @Implementation
    protected double getTemperatureMinValue(int unit) {
        return mEngine.spanMin(unit);
    }

    @Implementation
    protected double getTemperatureMaxValue(int unit) {
        return mEngine.spanMax(unit);
    }

    @Implementation
    protected void setTemperature(double minTemp, double maxTemp) {
        mEngine.setSpan(minTemp, maxTemp);
    }

    @Implementation
    protected boolean getAnnotations(@ClassName("com.zentetor.viewer.interfaces.AnnotationReceiver") Object receiver) {
        return mEngine.annotations(receiver);
    }

    /** Callers pass (annotation id, label, value). */
    @Implementation
    protected void saveAnnotation(int id, String label, String value) {
        mEngine.saveAnnotation(id, label, value);
    }

    @Implementation
    protected int storeVoiceAnnotation(String directory) {
        return mEngine.storeVoice(directory);
    }

    @Implementation
    protected void reversePalette() {
        mEngine.reversePalette();
    }

    @Implementation
    protected void setFusionBlend(float fblend) {
        mEngine.setNumber("fusion.blend", fblend);
    }

    @Implementation
    protected void setFusionMsxAlpha(float fmsxalpha) {
        mEngine.setNumber("fusion.msxAlpha", fmsxalpha);
    }

    @Implementation
    protected float getFusionMsxAlpha() {
        return mEngine.number("fusion.msxAlpha", 1);
    }

    @Implementation
    protected float getFusionBlend() {
        return mEngine.number("fusion.blend", 0.5f);
    }

    /** Callers pass (sketch of the photo rather than of the thermal image, visible). */
    @Implementation
    protected void setSketchVisible(boolean photo, boolean visible) {
        mEngine.setSketchVisible(photo, visible);
    }

    @Implementation
    protected boolean isSketchVisible(boolean photo) {
        return mEngine.isSketchVisible(photo);
    }

    @Implementation
    protected boolean isSketchInImage(boolean photo) {
        return mEngine.isSketchInImage(photo);
    }

    @Implementation
    protected byte[] getSketchOverlay(boolean photo) {
        return mEngine.sketch(photo);
    }

    @Implementation
    protected Bitmap getJPEG(String filename, int width, int height) {
        return mEngine.jpeg(filename, width, height);
    }

    @Implementation
    protected Bitmap getRawJPEG() {
        return mEngine.rawJpeg();
    }

    @Implementation
    protected int getImageCreationDateInfo() {
        return mEngine.date();
    }

    @Implementation
    protected int getImageTimestampOffset() {
        return mEngine.dateOffset();
    }

    @Implementation
    protected int getLoadedImageWidth() {
        return mEngine.width();
    }

    @Implementation
    protected int getLoadedImageHeight() {
        return mEngine.height();
    }

    @Implementation
    protected byte[] getStringImageInfo(int key, int units) {
        return mEngine.stringInfo(key);
    }

    @Implementation
    protected void setNumericImageInfo(int key, double value) {
        mEngine.setNumericInfo(key, value);
    }

    @Implementation
    protected void setDescriptionNative(byte[] bytes) {
        mEngine.setDescription(bytes);
    }

    @Implementation
    protected void setPalette(String palettePath, String name) {
        mEngine.setPalette(palettePath, name);
    }

    @Implementation
    protected int getErrorStatus() {
        return mEngine.errorStatus();
    }

    @Implementation
    protected boolean isLoadedImageFusion() {
        return mEngine.isLoadedFusion();
    }

    @Implementation
    protected int getFusionModeNative() {
        return mEngine.mode();
    }

    @Implementation
    protected void setFusionMode(int mode) {
        mEngine.setMode(mode);
    }

    @Implementation
    protected void setFusionPIP(int left, int right, int top, int bottom) {
        mEngine.setPip(left, right, top, bottom);
    }

    @Implementation
    protected int getFusionPIP(int idx) {
        return mEngine.pip()[idx];
    }

    @Implementation
    protected void showExternalSensors(int dispDegrees, boolean metric) {
        mEngine.showExternalSensors(mReal, dispDegrees);
    }
}
