// Stand-in for the chart library org.achartengine (not served by Maven Central): settings of an
// X/Y chart with several Y scales (ranges, label colors and alignment, grid, X title).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final int mScalesCount;
    private double mMinX = Double.MAX_VALUE;
    private double mMaxX = -Double.MAX_VALUE;
    private final double[] mMinY;
    private final double[] mMaxY;
    private final int[] mYLabelsColor;
    private final Paint.Align[] mYLabelsAlign;
    private int mXLabelsColor = Color.LTGRAY;
    private int mMarginsColor = Color.TRANSPARENT;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private boolean mShowGrid;
    private String mXTitle = "";
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        mScalesCount = scaleNumber;
        mMinY = new double[scaleNumber];
        mMaxY = new double[scaleNumber];
        mYLabelsColor = new int[scaleNumber];
        mYLabelsAlign = new Paint.Align[scaleNumber];
        Arrays.fill(mMinY, Double.MAX_VALUE);
        Arrays.fill(mMaxY, -Double.MAX_VALUE);
        Arrays.fill(mYLabelsColor, Color.LTGRAY);
        Arrays.fill(mYLabelsAlign, Paint.Align.RIGHT);
    }

    public int getScalesCount() {
        return mScalesCount;
    }

    /** range = {minX, maxX, minY, maxY}; the Y part applies to the given scale. */
    public void setRange(double[] range, int scale) {
        mMinX = range[0];
        mMaxX = range[1];
        mMinY[scale] = range[2];
        mMaxY[scale] = range[3];
    }

    public void setXAxisMin(double min) {
        mMinX = min;
    }

    public double getXAxisMin() {
        return mMinX;
    }

    public double getXAxisMax() {
        return mMaxX;
    }

    public boolean isMinXSet() {
        return mMinX != Double.MAX_VALUE;
    }

    public boolean isMaxXSet() {
        return mMaxX != -Double.MAX_VALUE;
    }

    public double getYAxisMin(int scale) {
        return mMinY[scale];
    }

    public double getYAxisMax(int scale) {
        return mMaxY[scale];
    }

    public boolean isMinYSet(int scale) {
        return mMinY[scale] != Double.MAX_VALUE;
    }

    public boolean isMaxYSet(int scale) {
        return mMaxY[scale] != -Double.MAX_VALUE;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public void setPanEnabled(boolean enabled) {
        setPanEnabled(enabled, enabled);
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
        mPanXEnabled = xEnabled;
        mPanYEnabled = yEnabled;
    }
}
