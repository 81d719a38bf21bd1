/*
 * Chart view bound to one Plotter. It ignores touch input and draws under the same lock that
 * Plotter holds while it changes series. getNextPlotColor cycles through a fixed 12-color palette
 * shared by all views.
 */
package com.zentetor.flirsdk.plotting;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;

public class PlotterView extends GraphicalView {

    private static int sColorIndex = -1;

    public static int getNextPlotColor() {
        final int[] plotColors = new int[]{
                0xFFFF0000, 0xFF00FF00, 0xFFFFCC00, 0xFF0099FF,
                0xFFFF6600, 0xFFFF00FF, 0xFF6633FF, 0xFF00CCCC,
                0xFFCC66CC, 0xFF663300, 0xFF66CC33, 0xFF0033FF
        };
        // The static index starts at -1, so the first call returns the first color, and the 13th
        // call wraps back to it.
        sColorIndex = (sColorIndex + 1) % plotColors.length;
        return plotColors[sColorIndex];
    }

    private final Plotter mPlotter;

    public PlotterView(Context context, AbstractChart chart, Plotter plotter) {
        super(context, chart);
        mPlotter = plotter;
    }

    public Plotter getPlotter() {
        return mPlotter;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mPlotter != null) {
            // Locks the plotter's view, the object that Plotter.plot, removePlotable and reset
            // synchronize on. Nothing is drawn without a plotter.
            synchronized (mPlotter.getPlotterView()) {
                super.onDraw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false consumes no touches, so the chart neither zooms nor pans.
        return false;
    }

}
