package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;
import com.zentetor.atlas.image.ThermalValue;

/**
 * A line measurement, previously created and added to the analysis. The line measurement connect to
 * the infrared analysis data feeds and can therefore be used to show temperature data in the user
 * interface. Use {@link #getType() getType()} to identify the type of a measurement object.
 * <p>
 * Line measurements are implemented as "live" objects; the values are read from the native
 * analysis each time they are requested.
 * <p>
 * The hotspot/coldspot marker visibility may be changed using the set methods of this class.
 */
public class MeasurementLine extends MeasurementShape
{
    /**
     * Private, so instances come only from the native arrays returned to
     * MeasurementShapeCollection.
     */
    private MeasurementLine()
    {
    }

    /**
     * All natives are keyed by mIdentity. The getters skip checkValid and pass whatever identity
     * is current, including null after removal.
     */
    private native boolean isColdSpotMarkerVisibleNative(Guid identity);
    private native void setColdSpotMarkerVisibleNative(Guid identity, boolean coldSpotEnabled);
    private native boolean isHotSpotMarkerVisibleNative(Guid identity);
    private native void setHotSpotMarkerVisibleNative(Guid identity, boolean hotSpotEnabled);
    
    private native Point getStartNative(Guid identity);
    private native Point getEndNative(Guid identity);
    private native void moveToNative(Guid identity, int newX, int newY);
    private native Point getColdSpotNative(Guid identity);
    private native Point getHotSpotNative(Guid identity);
    private native ThermalValue getMaxNative(Guid identity);
    private native ThermalValue getMinNative(Guid identity);
    private native ThermalValue getAverageNative(Guid identity);
    
    public ThermalValue getAverage()
    {
        return getAverageNative(mIdentity);
    }

    public Point getColdSpot()
    {
       return getColdSpotNative(mIdentity);
    }

    public Point getHotSpot()
    {
        return getHotSpotNative(mIdentity);
    }

    public ThermalValue getMax()
    {
        return getMaxNative(mIdentity);
    }

    public ThermalValue getMin()
    {
        return getMinNative(mIdentity);
    }

    public Point getStart()
    {
        return getStartNative(mIdentity);
    }

    public MeasurementType getType()
    {
        return MeasurementType.LINE;
    }

    /**
     * Convenience method for the {@link #isColdSpotMarkerVisible()} method. 
     * 
     * @return true if cold spot is enabled else false
     */
    public boolean isColdSpotEnabled()
    {
        return isColdSpotMarkerVisible();
    }

    /**
     * Gets the current visibility state of the cold spot marker. 
     * 
     * @return true if cold spot is visible else false
     */
    public boolean isColdSpotMarkerVisible()
    {
        return isColdSpotMarkerVisibleNative(mIdentity);
    }

    /**
     * A line is horizontal when start and end share the same y. Example: (10, 40) to (200, 40)
     * gives true. If either endpoint is null the result is false. A zero-length line with start
     * equal to end counts as horizontal.
     */
    public boolean isHorizontal()
    {
        Point start = getStartNative(mIdentity);
        Point end = getEndNative(mIdentity);
        if (start != null && end != null && start.y == end.y)
            return true;
        return false;
    }

    /**
     * Convenience method for the {@link #isHotSpotMarkerVisible()} method. 
     * 
     * @return true if hot spot is enabled else false
     */
    public boolean isHotSpotEnabled()
    {
        return isHotSpotMarkerVisible();
    }

    /**
     * Gets the current visibility state of the hot spot marker. 
     * 
     * @return true if hot spots is visible else false
     */
    public boolean isHotSpotMarkerVisible()
    {
       return isHotSpotMarkerVisibleNative(mIdentity);
    }

    /**
     * Moves the line measurement to the position "newOrigin". 
     * 
     * @param newOrigin the new origin to move this line
     * 
     * @throws MeasurementException if the measurement was removed from the collection
     */
    public void moveTo(Point newOrigin) throws MeasurementException
    {
        // offset passes start plus (dx, dy) here, so the point is taken as the new start. A null
        // newOrigin throws NullPointerException.
        checkValid();
        moveToNative(mIdentity, newOrigin.x, newOrigin.y);
    }
    
    /**
     * Moves the line measurement delta_x, delta_y in space, relative to its start point. 
     * 
     * @param dx the delta in x-direction.
     * @param dy the delta in y-direction.
     */
    public void offset(int dx, int dy) throws MeasurementException
    {
        // A null start is treated as removal. Example: start (10, 40) with offset(5, 0) calls
        // moveTo((15, 40)).
        Point origin = getStart();
        if(origin == null)
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        moveTo(new Point(origin.x + dx, origin.y + dy));
    }
    
    public void setColdSpotMarkerVisible(boolean enable) throws MeasurementException
    {
        checkValid();
        setColdSpotMarkerVisibleNative(mIdentity, enable);
    }
   
    public void setHotSpotMarkerVisible(boolean enable) throws MeasurementException
    {
        checkValid();
        setHotSpotMarkerVisibleNative(mIdentity, enable);
    }

    @Override
    public String toString()
    {
        // Six native reads per call; each value is fetched live.
        return "MeasurementLine [mStart=" + getStart() + ", mMin=" + getMin() + ", mAverage=" + getAverage() + ", mMax=" + getMax()
                + ", mColdSpot=" + getColdSpot() + ", mHotSpot=" + getHotSpot() + "]";
    }
}
