package com.zentetor.atlas.image;

import com.zentetor.atlas.image.alarms.AlarmCollection;
import com.zentetor.atlas.image.fusion.Fusion;
import com.zentetor.atlas.image.isotherms.Isotherm;
import com.zentetor.atlas.image.isotherms.IsothermCollection;
import com.zentetor.atlas.image.measurements.MeasurementShapeCollection;
import com.zentetor.atlas.image.palettes.Palette;
import com.zentetor.atlas.meterlink.model.SensorPoll;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Thermal image whose data is kept in native code. Most accessors below are direct native calls on
 * this object.
 */
public class ThermalImage extends ImageBase {

    private static final String TAG = ThermalImage.class.getSimpleName();

    /**
     * Filled lazily by getExternalSensors. getExternalSensorsNative returns nothing, so readings
     * reach this list through jAddMeterlinkReading.
     */
    private List<SensorPoll> sensorsData;

    ThermalImage() {
    }

    /**
     * Returns information about thermal camera that captured this image, if
     * available.
     * 
     * @return camera information.
     */
    public native CameraInformation getCameraInformation();

    /**
     * Returns {@link Fusion} which provides getter and setter for fusion
     * properties.
     * 
     * @return fusion object.
     */
    public native Fusion getFusion();

    private native JavaImageBuffer getImageNative(long nativePointer);

    @Override
    public Date getDateCreated() {
        // The native value is passed to Date(long), so it is read as milliseconds since the epoch.
        return new Date(getDateCreatedNative());
    }

    private native long getDateCreatedNative();

    @Override
    public ImageType getType() {
        return ImageType.THERMAL_IMAGE;
    }

    @Override
    public JavaImageBuffer getImage() {
        return getImageNative(mNativeObjectPointer);
    }

    public JavaImageBuffer getVisualImage() {
        return getImageNative(mNativeObjectPointer);
    }

    /**
     * Returns the parameters of this thermal image.
     * 
     * @return image parameters.
     */
    public native ImageParameters getImageParameters();

    /**
     * Returns image {@link Palette}.
     * 
     * @return palette.
     */
    public native Palette getPalette();

    /**
     * Returns {@link Scale} information which defines image scale bar and image
     * scale data.
     * 
     * @return scale.
     */
    public native Scale getScale();

    /**
     * Returns statistics about image.
     * 
     * @return image statistics.
     */
    public native ImageStatistics getStatistics();

    /**
     * Returns value in temperature unit specified in {@link TemperatureUnit}
     * close to given coordinate.
     * 
     * @param p
     *            coordinate of the image. The start is from the upper left
     *            corner.
     * @return thermal value close to given coordinate. For more details see
     *         {@link ThermalValue}.
     */
    public ThermalValue getValueAt(Point p) {
        return null;
    }

    private native ThermalValue getValueAtNative(int x, int y);

    /**
     * Returns values in temperature unit specified in {@link TemperatureUnit}
     * from specified coordinates.
     * 
     * @param points
     *            array of points from where temperature is requested. Every
     *            point is a coordinate in the thermal image.
     * @return thermal values from the specified coordinates.
     */
    public double[] getValues(Point[] points) {
        return null;
    }

    /**
     * Returns thermal values in temperature unit specified in
     * {@link TemperatureUnit} from specified rectangle.
     * 
     * @param r
     *            rectangle from where values are requested.
     * @return thermal values from the specified rectangle.
     */
    public double[] getValues(Rect r) {
        return null;
    }

    /**
     * Returns temperature unit for this image.
     * 
     * @return temperature unit.
     */
    public TemperatureUnit getTemperatureUnit() {
        // find index for ordinal object to avoid iteration
        int unitIndex = getTemperatureUnitNative();
        // A negative native index means no unit and gives null. Any other index is used as a
        // TemperatureUnit ordinal, e.g. 0 is CELSIUS and 3 is SIGNAL; an index above 3 throws
        // ArrayIndexOutOfBoundsException.
        if (unitIndex < 0) {
            return null;
        } else {
            return TemperatureUnit.values()[unitIndex];
        }
    }

    /**
     * Sets temperature unit used in the processing and display of thermal
     * values.
     * <p>
     * 
     * @param unit
     *            {@link TemperatureUnit}
     */
    public void setTemperatureUnit(TemperatureUnit unit) {
        // Sends the ordinal, so the declaration order of TemperatureUnit must match the native
        // numbering. A null unit throws NullPointerException here.
        setTemperatureUnitNative(unit.ordinal());
    }

    protected AlarmCollection getAlarmCollection() {
        return null;
    }

    public IsothermCollection getIsotherms() {
        return null;
    }

    public MeasurementShapeCollection getMeasurements() {
        return getMeasurementsNative();
    }

    native TriggerData getTrigger();

    native int getMinSignalValue();

    native int getMaxSignalValue();

    native int getOverflowSignalValue();

    native int getUnderflowSignalValue();

    native int getPrecision();

    native ZoomSettings getZoom();

    void saveSnapshot(String path, Bitmap bitmap) {
    }

    void saveSnapshot(String path) {
    }

    private native int getDistanceUnitNative();

    private native int getTemperatureUnitNative();

    private native Isotherm[] getIsothermsNative();

    private native MeasurementShapeCollection getMeasurementsNative();

    private native int getColorDistributionNative();

    private native void setColorDistributionNative(int colorDistribution);

    public ColorDistribution getColorDistribution() {
        // find index for ordinal object to avoid iteration
        int colorDistribution = getColorDistributionNative();
        // Same rule as getTemperatureUnit: a negative index gives null, and any other index is
        // used as a ColorDistribution ordinal.
        if (colorDistribution < 0) {
            return null;
        } else {
            return ColorDistribution.values()[colorDistribution];
        }

    }

    private native double[] getValuesNative(int[] x, int[] y);

    private native double[] getValuesRectNative(int x, int y, int w, int h);

    public DistanceUnit getDistanceUnit() {
        // find index for ordinal object to avoid iteration
        int dist = getDistanceUnitNative();
        // A negative index gives null. Any other index is used as a DistanceUnit ordinal, so the
        // enum order must match the native numbering.
        if (dist < 0) {
            return null;
        } else {
            return DistanceUnit.values()[dist];
        }

    }

    public void setColorDistribution(ColorDistribution colorDistribution) {
        // Sends the ordinal; a null argument throws NullPointerException.
        setColorDistributionNative(colorDistribution.ordinal());

    }

    public void setDistanceUnit(DistanceUnit unit) {
        // Sends the ordinal; a null argument throws NullPointerException.
        setDistanceUnitNative(unit.ordinal());

    }

    private native void setDistanceUnitNative(int unit);

    private native void setTemperatureUnitNative(int unit);

    public native void setCameraInformation(CameraInformation cameraInformation);

    public native void setPalette(Palette palette);

    public native void setFusion(Fusion fusion);

    public native void setImageParameters(ImageParameters imageParameters);

    /**
     * Returns the collection of Meterlink sensor data attached to this image.
     * 
     * @return A list of sensor data from the attached image
     */
    public List<SensorPoll> getExternalSensors() {
        // The list is created here, and jAddMeterlinkReading adds to it, so readings can only be
        // added after this point.
        if (sensorsData == null) {
            sensorsData = new ArrayList<SensorPoll>();
        }

        // Offer up the data if it exists
        if (!sensorsData.isEmpty()) {
            // A non-empty list is returned as is. An empty list triggers another native read on
            // every call, so an image without sensors queries native code each time.
            return sensorsData;
        }

        // Otherwise go get it from native land
        getExternalSensorsNative();

        // Returns the live list, not a copy. Changes made by the caller are seen by later calls.
        return sensorsData;
    }

    /**
     * Java side to add a meterlink reading to the list of Meterlink readings
     * associated with this image
     * 
     * @param data
     *            Description of poll
     */
    protected void jAddMeterlinkReading(SensorPoll data) {
        sensorsData.add(data);
    }

    private native void getExternalSensorsNative();

    @Override
    public String toString() {

        return "ThermalImage tostring";
    }
}
