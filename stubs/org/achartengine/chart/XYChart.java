// Stand-in for the chart library org.achartengine (not served by Maven Central): an X/Y chart with
// one X axis and several Y scales. draw() lays out the plot area inside the margins and above the
// legend, works out the ranges (set in the renderer, else from the data), then draws background,
// grid, series (clipped to the plot area), margins, X labels and title, Y labels and the legend.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XYChart extends AbstractChart {
    /**
     * A fixed five label steps per axis in this stub, whereas AChartEngine takes the X and Y label
     * counts from the renderer's setXLabels and setYLabels.
     */
    private static final int LABELS_COUNT = 5;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** Draws one series; points holds x0, y0, x1, y1, ... in pixels. */
    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer renderer);

    /**
     * This stub draws no axis lines and no chart title, which AChartEngine's XYChart draws when
     * the renderer's show-axes and show-labels settings are on.
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        int[] margins = mRenderer.getMargins(); // top, left, bottom, right
        XYSeries[] series = mDataset.getSeries();
        String[] titles = new String[series.length];
        for (int i = 0; i < series.length; i++) {
            titles[i] = series[i].getTitle();
        }
        int left = x + margins[1];
        int right = x + width - margins[3];
        int legendSize = drawLegend(canvas, mRenderer, titles, left, right, y, width, height,
                mRenderer.getLegendHeight(), paint, true);
        int top = y + margins[0];
        int bottom = y + height - margins[2] - legendSize;

        // Ranges: those set in the renderer, else the extremes of the data.
        int scales = mRenderer.getScalesCount();
        double minX = mRenderer.getXAxisMin();
        double maxX = mRenderer.getXAxisMax();
        double[] minY = new double[scales];
        double[] maxY = new double[scales];
        for (int s = 0; s < scales; s++) {
            minY[s] = mRenderer.getYAxisMin(s);
            maxY[s] = mRenderer.getYAxisMax(s);
        }
        for (XYSeries s : series) {
            int scale = s.getScaleNumber();
            if (s.getItemCount() == 0 || scale >= scales) {
                continue;
            }
            minX = mRenderer.isMinXSet() ? minX : Math.min(minX, s.getMinX());
            maxX = mRenderer.isMaxXSet() ? maxX : Math.max(maxX, s.getMaxX());
            minY[scale] = mRenderer.isMinYSet(scale) ? minY[scale] : Math.min(minY[scale], s.getMinY());
            maxY[scale] = mRenderer.isMaxYSet(scale) ? maxY[scale] : Math.max(maxY[scale], s.getMaxY());
        }
        if (minX == maxX) {
            minX -= 1;
            maxX += 1;
        }
        double xPixelsPerUnit = (right - left) / (maxX - minX);
        double[] yPixelsPerUnit = new double[scales];
        for (int s = 0; s < scales; s++) {
            if (minY[s] == maxY[s]) {
                minY[s] -= 1;
                maxY[s] += 1;
            }
            yPixelsPerUnit[s] = (bottom - top) / (maxY[s] - minY[s]);
        }

        drawBackground(mRenderer, canvas, x, y, width, height, paint, false, 0);
        List<Double> xLabels = getLabels(minX, maxX);
        Map<Integer, List<Double>> yLabels = getYLabels(minY, maxY, scales);
        boolean hasArea = right > left && bottom > top;

        if (hasArea && mRenderer.isShowGrid()) {
            paint.setColor(mRenderer.getGridColor());
            paint.setStrokeWidth(1);
            for (double value : xLabels) {
                float px = (float) (left + (value - minX) * xPixelsPerUnit);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            for (int s = 0; s < scales; s++) {
                if (!yLabels.get(s).isEmpty()) {
                    for (double value : yLabels.get(s)) {
                        float py = (float) (bottom - (value - minY[s]) * yPixelsPerUnit[s]);
                        canvas.drawLine(left, py, right, py, paint);
                    }
                    break;
                }
            }
        }

        if (hasArea) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            int count = Math.min(series.length, mRenderer.getSeriesRendererCount());
            for (int i = 0; i < count; i++) {
                XYSeries s = series[i];
                int scale = s.getScaleNumber();
                if (scale >= scales) {
                    continue;
                }
                int items = s.getItemCount();
                float[] points = new float[items * 2];
                for (int k = 0; k < items; k++) {
                    points[2 * k] = (float) (left + (s.getX(k) - minX) * xPixelsPerUnit);
                    points[2 * k + 1] = (float) (bottom - (s.getY(k) - minY[scale]) * yPixelsPerUnit[scale]);
                }
                drawSeries(canvas, paint, points, mRenderer.getSeriesRendererAt(i));
            }
            canvas.restore();
        }

        int marginsColor = mRenderer.getMarginsColor();
        drawBackground(mRenderer, canvas, x, y, width, margins[0], paint, true, marginsColor);
        drawBackground(mRenderer, canvas, x, y, margins[1], height, paint, true, marginsColor);
        drawBackground(mRenderer, canvas, right, y, x + width - right, height, paint, true, marginsColor);
        drawBackground(mRenderer, canvas, x, bottom, width, y + height - bottom, paint, true, marginsColor);

        float labelsSize = mRenderer.getLabelsTextSize();
        paint.setTextSize(labelsSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(mRenderer.getXLabelsColor());
        if (hasArea) {
            for (double value : xLabels) {
                float px = (float) (left + (value - minX) * xPixelsPerUnit);
                drawString(canvas, getLabel(NumberFormat.getInstance(), value), px, bottom + labelsSize + 4, paint);
            }
        }
        paint.setColor(mRenderer.getXLabelsColor());
        paint.setTextSize(mRenderer.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        drawString(canvas, mRenderer.getXTitle(), (left + right) / 2f,
                bottom + labelsSize + 8 + mRenderer.getAxisTitleTextSize(), paint);
        if (hasArea) {
            drawYLabels(yLabels, canvas, paint, scales, left, top, bottom, yPixelsPerUnit, minY);
        }

        drawLegend(canvas, mRenderer, titles, left, right, y, width, height, legendSize, paint, false);
    }

    /**
     * Draws the labels of every scale in its color and alignment, 4 px left of x, at the height of
     * their value between top and bottom.
     */
    protected void drawYLabels(Map<Integer, List<Double>> yLabels, Canvas canvas, Paint paint, int scales, int x,
            int top, int bottom, double[] yPixelsPerUnit, double[] minY) {
        paint.setTextSize(mRenderer.getLabelsTextSize());
        for (int s = 0; s < scales; s++) {
            List<Double> labels = yLabels.get(s);
            if (labels == null) {
                continue;
            }
            paint.setColor(mRenderer.getYLabelsColor(s));
            paint.setTextAlign(mRenderer.getYLabelsAlign(s));
            for (double value : labels) {
                float py = (float) (bottom - (value - minY[s]) * yPixelsPerUnit[s]);
                drawString(canvas, getLabel(NumberFormat.getInstance(), value), x - 4, py + paint.getTextSize() / 3, paint);
            }
        }
    }

    /** Round label values for each scale from 0 to scales - 1 (an empty list for a scale without range). */
    protected Map<Integer, List<Double>> getYLabels(double[] minY, double[] maxY, int scales) {
        Map<Integer, List<Double>> labels = new HashMap<Integer, List<Double>>();
        for (int s = 0; s < scales; s++) {
            labels.put(s, getLabels(minY[s], maxY[s]));
        }
        return labels;
    }

    protected String getLabel(NumberFormat format, double label) {
        format.setMaximumFractionDigits(2);
        return format.format(label);
    }

    /** About LABELS_COUNT multiples of 1, 2 or 5 times a power of ten within [min, max]. */
    private static List<Double> getLabels(double min, double max) {
        List<Double> labels = new ArrayList<Double>();
        if (!(min <= max) || Double.isInfinite(max - min)) {
            return labels;
        }
        if (min == max) {
            labels.add(min);
            return labels;
        }
        double rawStep = (max - min) / LABELS_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double residual = rawStep / magnitude;
        double step = (residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1) * magnitude;
        for (long k = (long) Math.ceil(min / step); k * step <= max; k++) {
            labels.add(k * step);
        }
        return labels;
    }
}
