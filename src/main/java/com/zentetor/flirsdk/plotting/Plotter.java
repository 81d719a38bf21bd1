/*
 * Turns Plotable samples into series of an AChartEngine dataset, drawn by a PlotChart inside a
 * PlotterView. plot() gives each new channel identifier a series index and a free scale, and
 * stores its quantity, unit and last timestamp under that index. It then appends the sample, and
 * live plots call fitPlot to compute axis ranges inside a sliding window. removePlotable deletes a
 * series and shifts every index-keyed mapping down so the mappings stay aligned with the dataset.
 * Series changes and drawing both synchronize on the PlotterView, so onDraw never sees a
 * half-updated dataset.
 */
package com.zentetor.flirsdk.plotting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.ColorDefinition;
import com.zentetor.flirsdk.instrument.interfaces.ColorScheme;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws up to MAX_SERIES channels in one chart. mPlotChannelMapping maps a channel identifier to a
 * series index. The quantity, unit and time mappings are keyed by series index. Each series gets a
 * renderer scale number that no other series uses.
 */
public class Plotter {

    private static final float DEFAULT_DIP_SCALE = 1.5f;
    private static final float PDF_LINE_WIDTH = 2f;

    public static final int DEFAULT_PLOT_RANGE = 60 * 1000; // in milliseconds
    /**
     * Together with DEFAULT_PLOT_RANGE this gives a default sliding window of 70000 ms.
     */
    public static final int DEFAULT_PLOT_OFFSET = 10 * 1000; // in milliseconds

    /**
     * month in milliseconds
     */
    public static final long TIME_ONE_MONTH = 30L * 24 * 3600 * 1000;

    private static final String EMPTTY_STRING = "";
    /**
     * A first timestamp at or below this value (6,000,000,000) switches plot() into log mode with
     * relative times.
     */
    private static final long MAX_LOG_SPAN = 100l * 60 * 1000 * 1000;
    private static final int MAX_SERIES = 16;
    private static final int NO_INDEX = -1;
    private static final String TAG = Plotter.class.getSimpleName();

    /**
     * Shared by all instances, so each new plotter gets the next number in its default title.
     */
    private static int sPlotCounter = 1;

    /**
     * A value of 0 disables the window, and fitPlot then takes the x minimum from the data.
     */
    private int mSlidingWindow = DEFAULT_PLOT_RANGE + DEFAULT_PLOT_OFFSET;

    private ArrayList<Plotable> mChannels = new ArrayList<Plotable>();
    private ColorScheme mColorScheme;
    private Context mContext;
    private float mDipScale = DEFAULT_DIP_SCALE;
    private final PlotChart mChart;
    private final XYMultipleSeriesDataset mChartDataset = new XYMultipleSeriesDataset();
    private final XYMultipleSeriesRenderer mChartRenderer;
    private final PlotterView mChartView;
    private boolean mForPdf = false;

    private boolean mIsLog = false;
    private String mName;

    private final SparseIntArray mPlotChannelMapping = new SparseIntArray();
    private final SparseArray<EsQuantity> mPlotChannelQuantityMapping = new SparseArray<EsQuantity>();
    private final SparseArray<String> mPlotChannelUnitMapping = new SparseArray<String>();
    /**
     * Last accepted timestamp per series index; plot() uses it to reject samples that are not
     * newer.
     */
    private final SparseArray<Long> mTimeMapping = new SparseArray<Long>();
    /**
     * Added to every timestamp; it is nonzero only after log mode has been detected.
     */
    private long mTimeOffset = 0;

    public Plotter(Context c, ColorScheme cs, boolean forPdf, boolean isLive) {
        mContext = c;
        mName = String
                .format(mContext
                                .getString(AppResources.StringResources.Measurement_PlotTitle),
                        sPlotCounter++);
        // Live plots scale text and lines by the device density (one dip in pixels), and other
        // plots use the fixed 1.5.
        if (isLive)
            mDipScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, c
                    .getResources().getDisplayMetrics());
        else
            mDipScale = DEFAULT_DIP_SCALE;

        mColorScheme = cs;
        if (forPdf) {
            mForPdf = true;
            // PDF output shows the whole history, so no sliding window is applied.
            mSlidingWindow = 0;
        }

        // getRenderer reads mDipScale and mColorScheme, so both must be set before this call.
        mChartRenderer = getRenderer();

        mChart = new PlotChart(mContext, mColorScheme, mChartDataset, mChartRenderer);
        mChart.setIsPdf(mForPdf);
        mChart.setIsLive(isLive);
        mChart.setDisplayScale(mDipScale);
        mChart.setDataSource(this);
        mChartView = new PlotterView(c, mChart, this);
        mChartView.setDrawingCacheEnabled(true);
    }

    private void fitPlot() {

        if (mPlotChannelQuantityMapping == null) return;
        int scalesCount = mChartRenderer.getScalesCount();
        XYSeries[] series = mChartDataset.getSeries();
        // With no series there is nothing to fit.
        if (series.length <= 0) return;

        double yMax, yMin;
        // Plot window
        double xMax = -Double.MAX_VALUE;
        double xMin = Double.MAX_VALUE;

        // find series extremes to position within plot canvas
        for (int i = 0; i < scalesCount; i++) {
            for (int j = 0; j < series.length; j++) {
                if (i != series[j].getScaleNumber()) continue;

                // without a sliding window the minimum comes from the data
                if (mSlidingWindow == 0) {
                    xMin = Math.min(xMin, series[j].getMinX());
                }
                xMax = Math.max(xMax, series[j].getMaxX());
            }
        }

        // Apply the sliding window limit if it has been set
        if (mSlidingWindow != 0) {

            // For example, xMax 100000 and a window of 70000 give xMin 30000. Points are trimmed
            // only while the second point is before xMin, so one point just outside the window
            // stays and the line still reaches the left edge.
            xMin = xMax - mSlidingWindow;

            try {
                for (XYSeries s : series) {
                    while (s.getItemCount() > 1 && s.getX(1) < xMin)
                        s.remove(0);
                }
            } catch (Exception e) {

            }
        }

        // 1/40 = 2,5%
        double margin_x = Math.abs(xMax - xMin) / 40;

        // Holds each scale's ranges so the quantity pass below can merge them.
        double[][] allRanges = new double[scalesCount][];

        for (int i = 0; i < scalesCount; i++) {
            yMax = -Double.MAX_VALUE;
            yMin = Double.MAX_VALUE;

            for (int j = 0; j < series.length; j++) {
                if (i != series[j].getScaleNumber()) continue;
                // prevent removing last series element
                if (series[j].getItemCount() > 1) {
                    yMin = Math.min(yMin, series[j].getMinY());
                    yMax = Math.max(yMax, series[j].getMaxY());
                }
            }

            double margin_y = Math.abs(yMax - yMin) / 40;

            double[] ranges = new double[]{xMin - margin_x, xMax + margin_x, yMin - margin_y,
                    yMax + margin_y};

            // yrange is lower minus upper, so it is negative when the data vary. Adding 10% of it
            // lowers the lower bound and subtracting it raises the upper bound. For example, y
            // data 0..40 gives margin 1 and [-1, 41]; yrange is -42, so the range becomes [-5.2,
            // 45.2]. A flat series gets ±0.5 instead.
            double yrange = ranges[2] - ranges[3];

            if (yrange != 0) {
                ranges[2] += yrange * 0.1;
                ranges[3] -= yrange * 0.1;
            } else {
                ranges[2] -= 0.5;
                ranges[3] += 0.5;
            }

            mChartRenderer.setRange(ranges, i);
            allRanges[i] = ranges;
        }

        // find all series with the same quantity, share their y range and set the same color to their axis
        for (int i = 0; i < series.length; i++) {
            final int firstScaleNo = series[i].getScaleNumber();
            double[] firstRanges = allRanges[firstScaleNo];
            // Quantities are looked up by series index while ranges use scale numbers.
            EsQuantity firstQuantity = getSeriesQuantity(i);

            for (int j = i + 1; j < series.length; j++) {
                final int secondScaleNo = series[j].getScaleNumber();
                double[] secondRanges = allRanges[secondScaleNo];
                EsQuantity secondQuantity = getSeriesQuantity(j);

                if (firstQuantity.equals(secondQuantity)
                        && (series[i].getItemCount() > 1 && series[j].getItemCount() > 1)) {//prevent removing last series element
                    // Both scales receive the union of their ranges. firstRanges is changed in
                    // place inside allRanges, so later pairs build on the widened range. Gray
                    // labels show that these axes share one range.
                    firstRanges[2] = secondRanges[2] = Math.min(firstRanges[2], secondRanges[2]);
                    firstRanges[3] = secondRanges[3] = Math.max(firstRanges[3], secondRanges[3]);

                    mChartRenderer.setRange(firstRanges, firstScaleNo);
                    mChartRenderer.setRange(firstRanges, secondScaleNo);
                    final int grayColor = 0xFF606060;
                    mChartRenderer.setYLabelsColor(firstScaleNo, grayColor);
                    mChartRenderer.setYLabelsColor(secondScaleNo, grayColor);
                }
            }
        }
    }

    private XYMultipleSeriesRenderer getRenderer() {

        // The renderer is sized for MAX_SERIES scales so that each series can have its own y axis.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(MAX_SERIES);

        float textSize = 12 * mDipScale;
        renderer.setAxisTitleTextSize(textSize);
        renderer.setLabelsTextSize(textSize);
        renderer.setLegendTextSize(textSize);

        renderer.setLegendHeight(50);

        //noinspection UnnecessaryLocalVariable
        int l = 20, t = (int) (textSize * 2.5f), r = 15, b = 20;

        renderer.setMargins(new int[]{l, t, r, b});
        renderer.setInScroll(true);
        renderer.setShowGrid(true);
        renderer.setGridColor(ColorDefinition.GRID.getColor(mColorScheme));

        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(ColorDefinition.BACKGROUND.getColor(mColorScheme));

        renderer.setMarginsColor(ColorDefinition.BACKGROUND.getColor(mColorScheme));

        renderer.setXLabelsColor(ColorDefinition.TEXT.getColor(mColorScheme));

        renderer.setExternalZoomEnabled(false);
        renderer.setPanEnabled(false);
        renderer.setClickEnabled(false);
        renderer.setPanEnabled(false, false);

        return renderer;
    }

    private EsQuantity getSeriesQuantity(int index) {
        // Unknown indexes yield ES_QUANTITY_INVALID rather than null, so equals() calls on the
        // result cannot fail.
        EsQuantity res = mPlotChannelQuantityMapping.get(index);
        return (res == null ? EsQuantity.ES_QUANTITY_INVALID : res);
    }

    /**
     * @return Unit which corresponds to series index
     */
    private String getSeriesUnit(int index) {
        String res = mPlotChannelUnitMapping.get(index);
        // Unknown indexes yield an empty string, so getUnits never collects null.
        return (res == null ? EMPTTY_STRING : res);
    }

    /**
     * Returns the lowest scale not used by any current series. Because plot() stops at MAX_SERIES
     * series, it is called with at most 15 series and always finds a free scale.
     */
    private int getFreeScale() {
        for (int scale = 0; scale < MAX_SERIES; scale++) {
            boolean used = false;
            for (int i = 0; i < mChartDataset.getSeriesCount(); i++) {
                if (mChartDataset.getSeriesAt(i).getScaleNumber() == scale) {
                    used = true;
                    break;
                }
            }
            if (!used) return scale;
        }
        return NO_INDEX;
    }

    /**
     * The y labels of the series' scale take the line color. PDF lines have a fixed width of 2;
     * other lines use the display scale.
     */
    private void initSerie(int index, int scale, int color) {
        mChartRenderer.setYLabelsColor(scale, color);
        mChartRenderer.setYLabelsAlign(Paint.Align.RIGHT, scale);

        XYSeriesRenderer r = new XYSeriesRenderer();

        r.setLineWidth(mForPdf ? PDF_LINE_WIDTH : mDipScale);
        r.setColor(color);

        mChartRenderer.addSeriesRenderer(index, r);
    }

    /**
     * The renderer and the series at the same index are removed together, keeping the renderer
     * list aligned with the dataset.
     */
    private void removeSeriesAt(int index) {
        mChartRenderer.removeSeriesRenderer(mChartRenderer.getSeriesRendererAt(index));
        mChartDataset.removeSeries(mChartDataset.getSeriesAt(index));
        mChartView.repaint();
    }

    /**
     * For deleted series.
     */
    private void shiftIndexes(int startIndex) {
        // For example, with series 0..2 and index 1 removed, the entries stored at 2 move to 1,
        // and any channel identifier that mapped to 2 is redirected to 1.
        for (int i = startIndex; i < mChartDataset.getSeriesCount(); i++) {
            mPlotChannelQuantityMapping
                    .put(i, mPlotChannelQuantityMapping.get(i + 1));
            mPlotChannelUnitMapping.put(i, mPlotChannelUnitMapping.get(i + 1));
            mTimeMapping.put(i, mTimeMapping.get(i + 1));

            mPlotChannelQuantityMapping.remove(i + 1);
            mPlotChannelUnitMapping.remove(i + 1);
            mTimeMapping.remove(i + 1);

            for (int j = 0; j < mPlotChannelMapping.size(); j++) {
                if (mPlotChannelMapping.valueAt(j) == i + 1) {
                    mPlotChannelMapping.put(mPlotChannelMapping.keyAt(j), i);
                }
            }
        }
    }

    public int getLegendHeight() {
        return mChartRenderer.getLegendHeight();
    }

    public String getName() {
        return mName;
    }

    public ArrayList<Plotable> getPlotables() {
        return mChannels;
    }

    public PlotterView getPlotterView() {
        return mChartView;
    }

    /**
     * @return Quantity shared by all series, or ES_QUANTITY_INVALID
     */
    public EsQuantity getUniqueQuantity() {

        // lock active plot view
        synchronized (mChartView) {

            // Returns the quantity when every valid series agrees on it, and ES_QUANTITY_INVALID
            // when there is no valid series or the quantities are mixed.
            EsQuantity res = EsQuantity.ES_QUANTITY_INVALID;

            for (int i = 0; i < mChartDataset.getSeriesCount(); i++) {

                EsQuantity eq = getSeriesQuantity(i);

                // skip invalid quantities
                if (eq.equals(EsQuantity.ES_QUANTITY_INVALID)) continue;

                if (res.equals(EsQuantity.ES_QUANTITY_INVALID)) {
                    res = eq;
                } else if (res != eq) {
                    return EsQuantity.ES_QUANTITY_INVALID;
                }

            }

            return res;
        }
    }

    /**
     * Returns distinct units in series order; a unit shared by several series appears once.
     */
    ArrayList<String> getUnits() {
        ArrayList<String> units = new ArrayList<String>();

        // lock active plot view
        synchronized (mChartView) {

            for (int i = 0; i < mChartDataset.getSeriesCount(); i++) {

                String unit = getSeriesUnit(i);

                if (units.indexOf(unit) == NO_INDEX) units.add(unit);
            }

            // unlock mChartView
            return units;
        }
    }

    public void plot(Plotable pb) {
        synchronized (mChartView) {

            // A Plotable is listed only once, however many samples it sends.
            if (!mChannels.contains(pb)) mChannels.add(pb);

            // Series are keyed by channel identifier, so Plotables with the same identifier feed
            // one series.
            int index = mPlotChannelMapping.get(pb.getChannelIdentifier(), NO_INDEX);

            if (index == NO_INDEX) { // new series?

                index = mChartDataset.getSeriesCount();

                // At 16 series a new channel gets no series, and its sample is dropped.
                if (index == MAX_SERIES) { // exceeds 16 plots?
                    return;
                }

                // The series takes the lowest free scale, which can differ from its index after
                // removals.
                XYSeries s = new XYSeries(pb.getFullChannelName(mContext), getFreeScale());

                mChartDataset.addSeries(index, s);

                mPlotChannelMapping.put(pb.getChannelIdentifier(), index);
                mPlotChannelQuantityMapping.put(index, pb.getQuantity());
                mPlotChannelUnitMapping.put(index, pb.getDisplayedUnit(mContext));

                int color = pb.getColor();
                // A palette color is assigned once and stored back on the Plotable, so the channel
                // keeps it on later plots.
                if (color == Color.TRANSPARENT) {
                    color = PlotterView.getNextPlotColor();
                    pb.setColor(color);
                }

                initSerie(index, s.getScaleNumber(), color);
            }

            // it is a log file?
            if (!mIsLog && pb.getTimestamp() <= MAX_LOG_SPAN) {

                mChartRenderer.setXTitle(EsQuantity.ES_QUANTITY_TIME.getFullName(mContext) + " (s)");

                mIsLog = true;
                mSlidingWindow = 0;

                // Add an artificial offset of one month to all log timestamps
                mTimeOffset = TIME_ONE_MONTH;

                // start the x axis at the offset when the log begins at zero
                if (pb.getTimestamp() == 0)
                    mChartRenderer.setXAxisMin(mTimeOffset);
            }

            // NaN samples are dropped after the series exists, so the channel still appears
            // without a point.
            if (Double.isNaN(pb.getRawValue())) {
                return;
            }

            // fixup time
            long time = pb.getTimestamp() + mTimeOffset;
            Long lastTime = mTimeMapping.get(index);

            // Only strictly increasing times are accepted per series. For example, with a last
            // time of 5000, another sample at 5000 is ignored.
            if (lastTime == null || time > lastTime) {
                mTimeMapping.put(index, time);
                mChartDataset.getSeriesAt(index).add(time, pb.getTranslatedValue(mContext));
            } else {
                return;
            }

            // Log plots skip fitPlot and keep the ranges the renderer already has.
            if (!mIsLog) fitPlot();
            mChartView.repaint();
        }
    }

    public boolean removePlotable(Plotable pb) {
        if (pb == null || mChartView == null) return false;

        synchronized (mChartView) {

            int channelIdentifier = pb.getChannelIdentifier();

            // indexOfKey returns a negative value for an absent key, so anything above -1 means
            // the channel is mapped.
            if (mPlotChannelMapping.indexOfKey(channelIdentifier) > NO_INDEX) {

                int index = mPlotChannelMapping.get(channelIdentifier);

                // Entries at the removed index are deleted before the shift, which then moves the
                // higher entries down over them.
                mChannels.remove(pb);
                mPlotChannelMapping.delete(channelIdentifier);
                mPlotChannelQuantityMapping.remove(index);
                mPlotChannelUnitMapping.remove(index);
                mTimeMapping.remove(index);

                // shift all mappings by the one that was removed above
                shiftIndexes(index);

                removeSeriesAt(index);
                return true;

            } else {
                Log.w(TAG, "Plotable not mapped");
            }
            return false;
        }
    }

    public void reset() {
        synchronized (mChartView) {
            mTimeMapping.clear();
            mPlotChannelMapping.clear();
            mPlotChannelQuantityMapping.clear();
            mPlotChannelUnitMapping.clear();

            mChartRenderer.removeAllRenderers();

            // Series are removed from the last index down, so the remaining indexes stay valid
            // during the loop.
            for (int i = mChartDataset.getSeriesCount() - 1; i >= 0; i--) {
                mChartDataset.removeSeries(i);
            }
            mChannels.clear();
        }
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Measures the view at exactly width w and draws it onto a 2x2 bitmap whose canvas reports
     * width w. The draw pass therefore works with that width without a full-size bitmap. The
     * legend height is then read back from the renderer.
     */
    public int updateLegentHeight(final int w) {

        final int specMode = View.MeasureSpec.EXACTLY;
        final int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, specMode);
        final int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, specMode);

        mChartView.measure(wMeasureSpec, hMeasureSpec);

        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b) {
            @Override
            public int getWidth() {
                return w;
            }
        };

        mChartView.draw(c);
        // The bitmap only serves as a draw target and is freed right after the draw.
        b.recycle();

        return getLegendHeight();
    }

}
