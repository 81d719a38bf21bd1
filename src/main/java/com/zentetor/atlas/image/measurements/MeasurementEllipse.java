package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;
import com.zentetor.atlas.image.ThermalValue;

/**
 * An ellipse measurement, previously created and added to the analysis. The ellipse measurement
 * connect to the infrared analysis data feeds and can therefore be used to show temperature data in
 * the user interface. Use {@link #getType() getType()} to identify the type of a measurement
 * object.
 * <p>
 * Ellipse measurements are implemented as "live" objects; the values are read from the native
 * analysis each time they are requested.
 * <p>
 * The hotspot/coldspot marker visibility may be changed using the set methods of this class.
 */
public class MeasurementEllipse extends MeasurementShape
{
    /**
     * Private, so Java code cannot create ellipses directly; the collection gets them as arrays
     * from native code.
     */
    private MeasurementEllipse()
    {
    }

    /**
     * Every native call is keyed by mIdentity. The getters do not call checkValid, so after
     * removal they pass a null identity.
     */
    private native boolean isColdSpotMarkerVisibleNative(Guid identity);
    private native void setColdSpotMarkerVisibleNative(Guid identity, boolean coldSpotEnabled);
    private native boolean isHotSpotMarkerVisibleNative(Guid identity);
    private native void setHotSpotMarkerVisibleNative(Guid identity, boolean hotSpotEnabled);

    private native int getHeightNative(Guid identity);
    private native int getWidthNative(Guid identity);
    private native void setRadiusNative(Guid identity, int newRadius);
    private native ThermalValue getAverageNative(Guid identity);
    private native ThermalValue getMaxNative(Guid identity);
    private native ThermalValue getMinNative(Guid identity);
    private native Point getColdSpotNative(Guid identity);
    private native Point getHotSpotNative(Guid identity);
    private native void moveToNative(Guid identity, int newX, int newY);
    private native Point getCenterNative(Guid identity);
    
    
    /**
     * Read live from the native analysis on each call; nothing is cached on the Java side.
     */
    public ThermalValue getAverage()
    {
        return getAverageNative(mIdentity);
    }

    public Point getCenter()
    {
        // This is the reference point offset() shifts from.
        return getCenterNative(mIdentity);
    }

    public Point getColdSpot()
    {     
        return getColdSpotNative(mIdentity);
    }

    /**
     * Return the vertical size of this ellipse. 
     * 
     * @return The height of this ellipse in pixels. 
     */
    public int getHeight()
    {
        return getHeightNative(mIdentity);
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

    public MeasurementType getType()
    {
        return MeasurementType.ELLIPSE;
    }

    /**
     * Return the horizontal size of this ellipse. 
     * 
     * @return The width of this ellipse in pixels. 
     */
    public int getWidth()
    {
       return getWidthNative(mIdentity);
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
     * checkValid runs first, so a removed ellipse throws before any native call. A null
     * newPosition throws NullPointerException when x is read.
     */
    public void moveTo(Point newPosition) throws MeasurementException
    {
        checkValid();
        moveToNative(mIdentity,newPosition.x,newPosition.y);
    }
    
    /**
     * Moves the ellipse measurement delta_x, delta_y in space, relative to its center. 
     * 
     * @param dx the delta in x-direction.
     * @param dy the delta in y-direction.
     */
    public void offset(int dx, int dy) throws MeasurementException
    {
        // A null center is treated as removal and reported with the same message as checkValid.
        // Example: center (100, 80) with offset(5, -3) calls moveTo((105, 77)).
        Point origin = getCenter();
        if(origin == null)
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        // Plain int addition with no overflow check; moveTo repeats the validity check.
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
    
    /**
     * Resize the radius of this ellipse.
     * @param newRadius the new radius of the ellipse in pixels.
     */
    public void setRadius(int newRadius)
    {
        setRadiusNative(mIdentity,newRadius);
    }

    @Override
    public String toString()
    {
        // Makes eight separate native reads per call, so the values may not come from one
        // consistent moment.
        return "MeasurementEllipse [mWidth=" + getWidth() + ", mHeight=" + getHeight() + ", mCenter=" + getCenter() + ", mMin="
                + getMin() + ", mAverage=" + getAverage() + ", mMax=" + getMax() + ", mColdSpot=" + getColdSpot() + ", mHotSpot="
                + getHotSpot() + "]";
    }
}
