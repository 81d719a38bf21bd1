package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;
import com.zentetor.atlas.image.Rect;
import com.zentetor.atlas.image.ThermalValue;

/**
 * A rectangle measurement, previously created and added to the analysis. The rectangle measurement
 * connect to the infrared analysis data feeds and can therefore be used to show temperature data in
 * the user interface. Use {@link #getType() getType()} to identify the type of a measurement
 * object.
 * <p>
 * Rectangle measurements are implemented as "live" objects; the values are read from the native
 * analysis each time they are requested.
 * <p>
 * The hotspot/coldspot marker visibility may be changed using the set methods of this class.
 */
public class MeasurementRectangle extends MeasurementShape
{
    /**
     * Private, so instances come only from getMeasurementRectanglesNative.
     */
    private MeasurementRectangle()
    {
    }

    /**
     * One native rectangle supplies width, height and position. Each accessor fetches it again.
     */
    private native Rect getRectangleNative(Guid identity);
    private native void setWidthNative(Guid identity, int newWidth);
    private native void setHeightNative(Guid identity, int newHeight);
    private native void moveToNative(Guid identity, int newX, int newY);
    
    private native boolean isColdSpotMarkerVisibleNative(Guid identity);
    private native void setColdSpotMarkerVisibleNative(Guid identity, boolean coldSpotEnabled);
    private native boolean isHotSpotMarkerVisibleNative(Guid identity);
    private native void setHotSpotMarkerVisibleNative(Guid identity, boolean hotSpotEnabled);
    
    private native Point getColdSpotNative(Guid identity);
    private native Point getHotSpotNative(Guid identity);
    private native ThermalValue getAverageNative(Guid identity);
    private native ThermalValue getMaxNative(Guid identity);
    private native ThermalValue getMinNative(Guid identity);
    
    
    public ThermalValue getAverage()
    {
        return getAverageNative(mIdentity);
    }

    public Point getColdSpot()
    {
        return getColdSpotNative(mIdentity);
    }

    public int getHeight()
    {
        // Returns -1 when the native side gives no rectangle. Check for it before using the result
        // as a size.
        Rect rect = getRectangleNative(mIdentity);
        if(rect !=null)
            return rect.height();
        return -1;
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

    /**
     * The location of this rectangle, the upper left corner of the rectangle. 
     * 
     * @return The location of the rectangle, or null if the rectangle is not available
     */
    public Point getPosition()
    {
        // Upper-left corner taken from left/top. Returns null when no rectangle is available, and
        // offset relies on that null.
        Rect rect = getRectangleNative(mIdentity);
        if(rect !=null)
            return new Point(rect.left,rect.top);
        return null;
    }

    /**
     * The rectangle of this measurement. 
     * 
     * @return The rectangle
     * 
     * @see #getWidth()
     * @see #getHeight()
     * @see #getPosition()
     */
    public Rect getRectangle()
    {
        // Not null-checked here, while the other rectangle accessors treat a null result as
        // unavailable.
        return getRectangleNative(mIdentity);
    }

    public MeasurementType getType()
    {
        return MeasurementType.RECTANGLE;
    }

    public int getWidth()
    {
        // Fresh native fetch per call, so getWidth and getHeight read the rectangle separately.
        // Returns -1 when none is available.
        Rect rect = getRectangleNative(mIdentity);
        if(rect !=null)
            return rect.width();
        return -1;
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
     * Moves the rectangle measurement to the position "newOrigin". 
     * 
     * @param newOrigin the new origin to move this rectangle
     * 
     * @throws MeasurementException if the measurement was removed from the collection
     */
    public void moveTo(Point newOrigin) throws MeasurementException
    {
        // offset passes the upper-left corner plus (dx, dy) here, so the point is the new
        // upper-left corner.
        checkValid();
        moveToNative(mIdentity, newOrigin.x, newOrigin.y);
    }

    /**
     * Moves the rectangle measurement delta_x, delta_y in space, relative to its position. 
     * 
     * @param dx the delta in x-direction.
     * @param dy the delta in y-direction.
     */
    public void offset(int dx, int dy) throws MeasurementException
    {
        // Example: a rectangle at (20, 30) with offset(10, -5) calls moveTo((30, 25)). A null
        // position is reported as removal.
        Point origin = getPosition();
        if(origin == null)
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        moveTo(new Point(origin.x + dx, origin.y + dy));
    }
   
    public void setColdSpotMarkerVisible(boolean enable) throws MeasurementException
    {
        checkValid();
        setColdSpotMarkerVisibleNative(mIdentity, enable);
    }

    /**
     * No range check on the Java side; zero or negative heights go to native as given.
     */
    public void setHeight(int height) throws MeasurementException
    {
        checkValid();
        setHeightNative(mIdentity, height);
    }

    public void setHotSpotMarkerVisible(boolean enable) throws MeasurementException
    {
        checkValid();
        setHotSpotMarkerVisibleNative(mIdentity, enable);
    }

    /**
     * No range check on the Java side; zero or negative widths go to native as given.
     */
    public void setWidth(int width) throws MeasurementException
    {
        checkValid();
        setWidthNative(mIdentity, width);
    }

    @Override
    public String toString()
    {
        // Fetches the native rectangle four times plus five other native reads per call.
        return "MeasurementRectangle [mWidth=" + getWidth() + ", mHeight=" + getHeight() + ", mLocation=" + getPosition() + ", mRectangle="
                + getRectangle() + ", mMin=" + getMin() + ", mAverage=" + getAverage() + ", mMax=" + getMax() + ", mColdSpot="
                + getColdSpot() + ", mHotSpot=" + getHotSpot() + "]";
    }
}
