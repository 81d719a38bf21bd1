// Stand-in for the chart library org.achartengine (not served by Maven Central): one series of
// (x, y) points, tied to a Y scale.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String mTitle;
    private final int mScaleNumber;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public synchronized void add(double x, double y) {
        mPoints.add(new double[]{x, y});
    }

    public synchronized void remove(int index) {
        mPoints.remove(index);
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public double getMinX() {
        return extreme(0, true);
    }

    public double getMaxX() {
        return extreme(0, false);
    }

    public double getMinY() {
        return extreme(1, true);
    }

    public double getMaxY() {
        return extreme(1, false);
    }

    /** Smallest or largest coordinate; MAX_VALUE / -MAX_VALUE when the series is empty. */
    private synchronized double extreme(int coordinate, boolean min) {
        double result = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (double[] point : mPoints) {
            result = min ? Math.min(result, point[coordinate]) : Math.max(result, point[coordinate]);
        }
        return result;
    }
}
