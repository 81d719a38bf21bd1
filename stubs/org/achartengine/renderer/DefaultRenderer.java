// Stand-in for the chart library org.achartengine (not served by Maven Central): chart-wide drawing
// settings (colors, text sizes, margins, legend) and the series renderers.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private float mAxisTitleTextSize = 12;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private int mLegendHeight;
    /**
     * This stub has no setter for this flag, so the legend is always shown, whereas achartengine's
     * setShowLegend can turn it off.
     */
    private boolean mShowLegend = true;
    // {top, left, bottom, right}
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor = Color.BLACK;
    /**
     * These three flags are stored by their setters but never read in this stub, unlike
     * achartengine, where the chart view reads them to handle scrolling, zooming and clicks.
     */
    private boolean mInScroll;
    private boolean mExternalZoomEnabled = true;
    private boolean mClickEnabled;

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public int getLegendHeight() {
        return mLegendHeight;
    }

    public void setLegendHeight(int height) {
        mLegendHeight = height;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public int[] getMargins() {
        return mMargins;
    }

    /** Margins around the plot area, in the order top, left, bottom, right. */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        mExternalZoomEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public synchronized void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
        mRenderers.add(index, renderer);
    }

    public synchronized void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.remove(renderer);
    }

    public synchronized void removeAllRenderers() {
        mRenderers.clear();
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public synchronized int getSeriesRendererCount() {
        return mRenderers.size();
    }
}
