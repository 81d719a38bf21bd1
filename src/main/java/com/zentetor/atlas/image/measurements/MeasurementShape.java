package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;
import com.zentetor.atlas.image.ThermalImage;

/**
 * Base class for all measurement shapes. 
 */
public abstract class MeasurementShape
{
    // Native identity of this measurement; null once removed from the collection
    Guid mIdentity;  
    ThermalImage mThermalImage; // The parent image of this measurement

    /**
     * Package-private, so every subclass must live in this package.
     */
    MeasurementShape()
    {
    }

    /**
     * A new native fetch on every call, passed mIdentity without checkValid.
     */
    MeasurementParameters getMeasurementParameters()
    {
        return getMeasurementParametersNative(mIdentity);
    }
    /**
     * Detects removal only as a null identity. A non-null Guid is not checked against the native
     * collection.
     */
    protected void checkValid() throws MeasurementException
    {
        if(mIdentity == null)
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
    }
    /**
     * Called by MeasurementShapeCollection.remove after the native removal. Afterwards every
     * checkValid-guarded method throws. Calling it twice has no further effect.
     */
    protected void invalidate()
    {
        mIdentity = null;
    }

    // Internal accessor to mIdentity for other classes in this package
    Guid getIdentity()
    {
        return mIdentity;
    }

    /**
     * @return The type of this measurement
     */
    public abstract MeasurementType getType();
    
    /**
     * Move this measurement to "newOrigin" in space. The reference point of the measurement shape 
     * is defined by each {@link MeasurementShape} subclass.
     * @param newOrigin the new position of this measurement shape.
     */
    public abstract void moveTo(Point newOrigin) throws MeasurementException;
    
    /**
     * Move this measurement delta_x, delta_y in space. 
     * 
     * @param dx the horizontal shift in pixels to the new location of this measurement
     * @param dy the vertical shift in pixels to the new location of this measurement
     */
    public abstract void offset(int dx, int dy) throws MeasurementException;
    private native MeasurementParameters getMeasurementParametersNative(Guid identity);
}
