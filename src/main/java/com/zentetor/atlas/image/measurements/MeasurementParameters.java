/*
 * Holds object parameters for one measurement: distance, emissivity, reflected temperature and a
 * flag to use these custom values. The getters return only the cached fields and never query the
 * native side. Each setter stores the value first and then, only while mParentGuid is non-null,
 * pushes it to the native side keyed by that Guid. Instances are created only inside this package,
 * for example by MeasurementShape.getMeasurementParameters, which obtains them natively.
 */
package com.zentetor.atlas.image.measurements;

public class MeasurementParameters
{
    private double mDistance,mEmissivity,mReflectedTemperature;
    private boolean mUseCustomObjectParameters;
    /**
     * Identity of the owning measurement and the key for every native setter call; while it is
     * null, setters change only local state.
     */
    private Guid mParentGuid;
    private int jniParentId;
    
    MeasurementParameters(){}
    
    // Changes are forwarded to the native side only when attached to a parent measurement
    private boolean isAttached()
    {
        if(mParentGuid != null)
            return true;
        return false;
    }
    private native  void setDistanceNative(Guid id, double newDistance);
    private native void setEmissivityNative(Guid id, double newEmissivity);
    private native  void setReflectedTemperatureNative(Guid id, double newReflectedTemperature);
    private native void setUseCustomObjectParametersNative(Guid id, boolean useCustomObjectParameters);

    public double getDistance()
    {
        return mDistance;
    }

    public double getEmissivity()
    {
        return mEmissivity;
    }

    public double getReflectedTemperature()
    {
        return mReflectedTemperature;
    }
    
    public boolean isUseCustomObjectParameters()
    {
        return mUseCustomObjectParameters;
    }

    public void setDistance(double distance)
    {
        mDistance = distance;
        // The field is assigned before the attach check, so getDistance returns the new value even
        // when detached; the native call is keyed by the parent Guid.
        if(isAttached())
            setDistanceNative(mParentGuid, mDistance);
    }

    public void setEmissivity(double emissivity)
    {
        mEmissivity = emissivity;
        if(isAttached())
            setEmissivityNative(mParentGuid, mEmissivity);
    }

    public void setReflectedTemperature(double reflectedTemperature)
    {
        mReflectedTemperature = reflectedTemperature;
        if(isAttached())
            setReflectedTemperatureNative(mParentGuid, mReflectedTemperature);
    }

    public void setUseCustomObjectParameters(boolean useCustomObjectParameters)
    {
        mUseCustomObjectParameters = useCustomObjectParameters;
        if(isAttached())
            setUseCustomObjectParametersNative(mParentGuid, mUseCustomObjectParameters);
    }

}
