package com.zentetor.flirsdk.plotting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.ColorDefinition;
import com.zentetor.flirsdk.instrument.interfaces.ColorScheme;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * LineChart that moves the plot right to make room for wide Y labels, and adds unit text, an edit
 * icon, time-based X labels and a wrapping legend.
 */
class PlotChart extends LineChart {
    // The text size of the unit text placed in the top left
    private static final int UNIT_TEXT_SIZE = 15;

    // The key format for times in the form 12 hour time
    private static final String DATE_FORMAT_12 = "hh:mm:ss";

    // The key format for times in the form 24 hour time
    private static final String DATE_FORMAT_24 = "kk:mm:ss";

    // The key format for times of at least 30 days
    private static final String TIME_FORMAT = "HH:mm:ss";

    // The amount of time before the format defaults to the time itself instead of an offset
    private static final long LOG_TIME_FRAME = 1000L * 60L * 60L * 24L * 180L; // 180 Days

    // The shape width for the legend
    private static final int SHAPE_WIDTH = 14;

    // The shape height for the legend
    private static final int SHAPE_HEIGHT = 14;

    // The amount of vertical space between each line of text
    private static final int LINE_SPACING = 5;

    private static final long serialVersionUID = 4004382834365616428L;

    private Context mContext;
    private Plotter mDataSource;
    private boolean mIsPdf = false;
    private boolean mIsLive = false;
    private ColorScheme mColorScheme;
    private float mDipScale;

    PlotChart(Context context, ColorScheme colorScheme, XYMultipleSeriesDataset dataset,
              XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);

        mContext = context;
        mColorScheme = colorScheme;
    }

    /**
     * Repeats the base chart's Y-range calculation so label widths are known before drawing. There
     * is one range per scale number up to the highest in use, e.g. series on scales 0 and 2 give 3
     * ranges.
     */
    private int getXOffset(Paint paint) {
        double[] yMin = null;
        double[] yMax = null;

        // Extract the Y-axis ranges so that we can measure the labels
        // Calculate the x-offset
        int seriesCount = mDataset.getSeriesCount();

        int maxScale = 0;
        for (int i = 0; i < seriesCount; i++) {
            int scale = mDataset.getSeriesAt(i).getScaleNumber();

            maxScale = Math.max(maxScale, scale);
        }

        int scales = maxScale + 1;
        double[] yMinTemp = new double[scales];
        double[] yMaxTemp = new double[scales];
        boolean[] yMinSet = new boolean[scales];
        boolean[] yMaxSet = new boolean[scales];

        for (int i = 0; i < scales; i++) {
            yMinTemp[i] = mRenderer.getYAxisMin(i);
            yMaxTemp[i] = mRenderer.getYAxisMax(i);
            yMinSet[i] = mRenderer.isMinYSet(i);
            yMaxSet[i] = mRenderer.isMaxYSet(i);
        }

        yMin = yMinTemp;
        yMax = yMaxTemp;

        // Iterate over each series to determine the min and max Y values
        // Only do this if the y values need to be calculated
        for (int i = 0; i < seriesCount; i++) {
            XYSeries series1 = mDataset.getSeriesAt(i);

            // Get the scale number of the series
            int scaleNumber = series1.getScaleNumber();

            // Give a value to Y min and max if there are points
            if (series1.getItemCount() != 0) {
                // If the min values were not set then update them
                if (!yMinSet[scaleNumber]) {
                    yMin[scaleNumber] = Math.min(yMin[scaleNumber], (float) series1.getMinY());
                }

                // If the max values were not set then update them
                if (!yMaxSet[scaleNumber]) {
                    yMax[scaleNumber] = Math.max(yMax[scaleNumber], (float) series1.getMaxY());
                }
            }
        }

        Map<Integer, List<Double>> yValues = getYLabels(yMin, yMax, scales);

        // Measure the X-offset based on the labels from each axis
        float xOffset = 0.0f;
        for (int axis = 0; axis < scales; axis++) {
            // Assumes getYLabels returns a list for every scale from 0 to scales - 1.
            List<Double> axisLabels = yValues.get(axis);

            for (int i = 0; i < axisLabels.size(); i++) {
                // Get the label text
                String label = getLabel(NumberFormat.getInstance(), axisLabels.get(i));

                // Calculate the maximum width
                xOffset = Math.max(xOffset, paint.measureText(label));
            }
        }

        // Subtract the width of two digits, but make sure we have at least a zero offset
        return Math.max(0, (int) (xOffset - paint.measureText("00")));
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        // Get the X-Axis offset
        int xOffset = getXOffset(paint);

        // Prevent the X-Axis labels from getting cut off by placing it into the window
        x += xOffset;
        width -= xOffset;

        super.draw(canvas, x, y, width, height, paint);

        int[] margins = getRenderer().getMargins();
        int legendHeight = getRenderer().getLegendHeight();
        int axisTitleHeight = (int) getRenderer().getAxisTitleTextSize();

        // Add the edit icon to the bottom right corner if the PDF isn't being viewed
        if (!mIsPdf) {
            // The edit icon sits above the legend and axis title, inside the right margin, and is
            // shown only for live, non-PDF charts.
            if (mIsLive) {
                BitmapDrawable editDrawable = (BitmapDrawable) mContext.getResources().getDrawable(
                        AppResources.DrawableIds.editplot_icon);

                int editX = x + width - margins[3] - editDrawable.getIntrinsicWidth();
                int editY = y + height - legendHeight - axisTitleHeight - editDrawable.getIntrinsicHeight();

                editDrawable.setBounds(editX, editY, editX + editDrawable.getIntrinsicWidth(),
                        editY + editDrawable.getIntrinsicHeight());
                editDrawable.draw(canvas);
            }
        }

        // Add the units to the top left of the chart
        Paint unitPaint = new Paint();

        unitPaint.setColor(ColorDefinition.TEXT.getColor(mColorScheme));
        unitPaint.setTextSize(UNIT_TEXT_SIZE);
        unitPaint.setAntiAlias(true);
        unitPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Offset the unit text by two pixels + the x-offset
        int textX = margins[1] + 2 + xOffset;
        // The baseline is set at the text size so the first line is not clipped at the top.
        int textY = (int) unitPaint.getTextSize();
        boolean appendComma = false;

        // Loop over each unit
        // Each following unit is placed after the previous one
        for (String next : mDataSource.getUnits()) {
            // Prefix every element after the first with a comma
            if (appendComma) {
                next = ", " + next;
            } else {
                // Append a comma to the next element
                appendComma = true;
            }

            // Draw the text on the canvas
            canvas.drawText(next, textX, textY, unitPaint);

            // Calculate where to draw the next element
            Rect textBounds = new Rect();

            unitPaint.getTextBounds(next, 0, next.length(), textBounds);

            textX += textBounds.width();
        }
    }

    @Override
    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y, int width, int height,
            Paint paint, boolean newColor, int color) {
        super.drawBackground(renderer, canvas, x, y, width, height, paint, newColor, color);

        // Insets the right and bottom edges by 1 so the stroke stays inside the plot area.
        if (!newColor) {
            int[] margins = getRenderer().getMargins();
            int startX = x + margins[1];
            int startY = y + margins[0];
            int stopX = startX + width - margins[1] - margins[3];
            int stopY = startY + height - margins[0] - margins[2];
            Paint borderPaint = new Paint();

            // Change the border color depending on the color scheme
            borderPaint.setColor(ColorDefinition.OUTLINE.getColor(mColorScheme));
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(startX, startY, stopX - 1, stopY - 1, borderPaint);
        }
    }

    @Override
    public int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left, int right, int y,
            int width, int height, int legendSize, Paint paint, boolean calculate) {
        // Legend entries start 32 dp down. currentLine grows by 1.7 × the legend text size per
        // wrap and becomes the legend height. With scale 2, size 20 and one wrap: 64 + 34 + 34 =
        // 132.
        float currentLine = 32 * mDipScale;

        if (renderer.isShowLegend()) {
            float startX = left;

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(renderer.getLegendTextSize());

            int series = Math.min(titles.length, renderer.getSeriesRendererCount());
            float maxCurLine = y + height - legendSize + currentLine;
            float currentX = startX;

            for (int i = 0; i < series; i++) {
                // If the series has less than 2 points skip it
                XYSeries xySeries = mDataset.getSeriesAt(i);

                // Series with fewer than 2 points get no legend entry and take no space.
                if (xySeries.getItemCount() < 2) {
                    continue;
                }

                SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
                String text = titles[i];
                float shapeWidth = getLegendShapeWidth(i);

                // Series renderers get light grey when the title count does not match the renderer
                // count.
                paint.setColor(titles.length == renderer.getSeriesRendererCount() ? seriesRenderer.getColor()
                        : Color.LTGRAY);

                float[] widths = new float[text.length()];

                paint.getTextWidths(text, widths);

                float sum = 0.0f;

                for (float val : widths) {
                    sum += val;
                }

                // Entry width is the shape width, a 10 px gap and the text width. The text is
                // drawn 5 px after the shape.
                float extraWidth = shapeWidth + 10.0f + sum;
                float nextX = currentX + extraWidth;

                // Only do this if more than one element was processed
                if (i > 0) {
                    if (getExceed(nextX, renderer, right, width)) {
                        // New line so increase the current position
                        maxCurLine += renderer.getLegendTextSize() * 1.7f;
                        currentLine += renderer.getLegendTextSize() * 1.7f;
                        nextX = startX + extraWidth;
                        currentX = startX;
                    }
                }

                // Shorten the string if it will be too long
                if (getExceed(nextX, renderer, right, width)) {
                    float widthAvailable = right - currentX - shapeWidth - 10.0f;

                    // If the legend is vertical then use the height
                    if (isVertical(renderer)) {
                        widthAvailable = width - currentX - shapeWidth - 10.0f;
                    }

                    int widthPos = paint.breakText(text, true, widthAvailable, widths);

                    // The cut is made before "..." is added, so the result can run past the limit
                    // by the width of "...".
                    text = text.substring(0, widthPos) + "...";
                }

                // In calculate mode entries are only measured, and the stored legend height is
                // left unchanged.
                if (!calculate) {
                    drawLegendShape(canvas, seriesRenderer, currentX, maxCurLine, i, paint);

                    drawString(canvas, text, currentX + shapeWidth + 5, maxCurLine + paint.getTextSize() / 2.0f - 1, paint);
                }

                currentX += extraWidth;
            }
        }

        int newSize = Math.round(currentLine + renderer.getLegendTextSize() * 1.7f);

        if (!calculate) {
            renderer.setLegendHeight(newSize);
        }

        return newSize;
    }

    @Override
    public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
            Paint paint) {
        int width = (int) (SHAPE_WIDTH * mDipScale);
        int height = (int) (SHAPE_HEIGHT * mDipScale);
        // Integer division: at scale 1.5 the height is 21 and half is 10.
        float half = (height / 2);

        canvas.drawRect(x, y - half, x + width, y + half, paint);
    }

    @Override
    protected void drawString(Canvas canvas, String text, float x, float y, Paint paint) {
        // Always overrides the paint colour. The legend shape is drawn before this, so it keeps
        // the series colour while its text does not.
        paint.setColor(ColorDefinition.TEXT.getColor(mColorScheme));

        if (text != null) {
            String[] lines = text.split("\n");
            Rect bounds = new Rect();
            int totalHeight = 0;

            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], x, y + totalHeight, paint);
                paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
                // Line spacing follows each line's measured glyph height, so lines with different
                // characters can be spaced unevenly.
                totalHeight += bounds.height() + LINE_SPACING;
            }
        }
    }

    @Override
    protected void drawYLabels(Map<Integer, List<Double>> yLabels, Canvas canvas, Paint paint, int left, int right,
            int sLeft, int sRight, double[] yTicks, double[] scale) {
        // Move the labels by two pixels
        right -= 2;

        super.drawYLabels(yLabels, canvas, paint, left, right, sLeft, sRight, yTicks, scale);
    }

    /**
     * Labels are treated as milliseconds. Above 180 days they show the local wall-clock time in
     * the device's 12 or 24 hour mode, without AM/PM. From 30 to 180 days only the time of day of
     * the value is shown and whole days are dropped, e.g. 31 days 2 h 5 s becomes "02:00:05".
     * Smaller values use the base numeric label.
     */
    @Override
    protected String getLabel(NumberFormat format, double label) {
        // More than 180 days (180 days * 24 hours * 60 minutes * 60 seconds * 1000 milliseconds)
        if (label > LOG_TIME_FRAME) {
            // Check for 24 or 12 hour time mode
            String dateFormat = DATE_FORMAT_12;

            if (DateFormat.is24HourFormat(mContext)) {
                dateFormat = DATE_FORMAT_24;
            }

            // Use the time and date
            return (String) DateFormat.format(dateFormat, (long) label);
        } else if (label >= Plotter.TIME_ONE_MONTH) {
            // Use the total time and date
            SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);

            // GMT keeps the value from being shifted by the local time zone.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            return timeFormat.format(Long.valueOf((long) label));
        }

        return super.getLabel(format, label);
    }

    @Override
    public int getLegendShapeWidth(int i) {
        return (int) (SHAPE_WIDTH * mDipScale);
    }

    /**
     * Must be set before draw, which reads the units from this source.
     */
    void setDataSource(Plotter dataSource) {
        mDataSource = dataSource;
    }

    /**
     * Must be set before drawing. Until then the scale is 0, so legend shapes and the legend
     * offset are zero.
     */
    void setDisplayScale(float scale) {
        mDipScale = scale;
    }

    void setIsLive(boolean isLive) {
        mIsLive = isLive;
    }

    void setIsPdf(boolean isPdf) {
        mIsPdf = isPdf;
    }
}
