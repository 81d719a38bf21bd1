// Stand-in for the chart library org.achartengine (not served by Maven Central): an X/Y chart whose
// series are polylines.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {
    private static final int SHAPE_WIDTH = 30;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer renderer) {
        if (points.length < 4) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(renderer instanceof XYSeriesRenderer ? ((XYSeriesRenderer) renderer).getLineWidth() : 1);
        paint.setColor(renderer.getColor());
        // Only straight segments are drawn here, whereas AChartEngine's LineChart also fills the
        // area below the line when the series renderer asks for it.
        for (int i = 0; i + 3 < points.length; i += 2) {
            canvas.drawLine(points[i], points[i + 1], points[i + 2], points[i + 3], paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
            Paint paint) {
        canvas.drawLine(x, y, x + SHAPE_WIDTH, y, paint);
    }

    @Override
    public int getLegendShapeWidth(int seriesIndex) {
        return SHAPE_WIDTH;
    }
}
