/*
 * Declares histogram operations: per-index frequency and item, underflow, overflow, sample count,
 * and a scale given either by HistogramScaleType or by min/max bounds. The class has no fields, so
 * each getter returns zero or null, and no setter, resize, clear or calculate call changes later
 * results.
 */
package com.zentetor.atlas.image.measurements;

class Histogram
{
    public void calculate()
    {

    }

    public void clear()
    {

    }

    /**
     * Returns 0.0 for any index, including negative or out-of-range ones.
     */
    public double frequency(int index)
    {
        return 0.0;
    }

    public int getCount()
    {
        return 0;
    }

    public double getItem(int num)
    {
        return 0.0;
    }

    public double getOverflow()
    {
        return 0.0;
    }

    public double getSampleCount()
    {
        return 0.0;
    }

    public HistogramScaleType getScale()
    {
        return null;
    }

    public double getScaleMax()
    {
        return 0.0;
    }

    public double getScaleMin()
    {
        return 0.0;
    }

    public double getUnderflow()
    {
        return 0.0;
    }

    public void resize(int newSize)
    {

    }

    public void setCount(int count)
    {

    }

    public void setScale(double min, double max)
    {

    }

    public void setScale(HistogramScaleType scale)
    {

    }

    public void setScaleMax(double scaleMax)
    {

    }

    public void setScaleMin(double scaleMin)
    {

    }
}
