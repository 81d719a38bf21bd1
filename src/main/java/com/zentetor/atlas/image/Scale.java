package com.zentetor.atlas.image;

/**
 * The class Scale holds image scale and image scale bar information.
 */
public final class Scale {

    private ThermalImage mThermalImage;

    /**
     * Private constructor, so code outside this class obtains a Scale from the native
     * ThermalImage.getScale().
     */
    private Scale() {

    }

    /**
     * {@link Range} describes the range of the image scale. Range contain
     * minimum and maximum values.
     */
    public Range<Double> getRange() {
        // The native array holds two elements: index 0 is the minimum and index 1 the maximum. For
        // example, {20.0, 35.0} prints as "from=20.0, to=35.0".
        final double range[] = getRangeNative();
        // A new Range is built on each call. Changing it does not change the scale; use setRange
        // for that.
        return new Range<Double>(range[0], range[1]);
    }

    /**
     * Sets the range of the image scale.
     * 
     * @param minimum
     *            is the minimum value of the part that should correspond to 0 in
     *            the scale bar.
     * @param maximum
     *            is the maximum value of the part that should correspond to 1 in
     *            the scale bar.
     */
    public void setRange(double minimum, double maximum) {
        // No check is made that minimum is below maximum. Both values go to native code unchanged.
        setRangeNative(minimum, maximum);
    }

    private native double[] getRangeNative();

    private native void setRangeNative(double minimum, double maximum);

    /**
     * @hide Returns the auto-adjust range. Using
     *       {@link Scale#isAutoAdjustEnabled()} is recommended function.
     * @return auto adjust range
     */
    Range<Double> getAutoAdjust() {

        // Same two-element layout as getRangeNative: index 0 is the minimum, index 1 the maximum.
        final double range[] = getAutoAdjustNative();
        return new Range<Double>(range[0], range[1]);

    }

    private native double[] getAutoAdjustNative();

    /**
     * @hide Returns if image pixel display range is adjusted automatically to
     *       match the content of the thermal image data.
     * @return true is auto adjust is enabled
     */
    public native boolean isAutoAdjustEnabled();

    /**
     * Enables or disables auto-adjust mode that keeps image scale range set to
     * the range of the image data.
     * 
     * @param isAutoAdjust
     *            - is auto adjust set on
     */
    public void setIsAutoAdjustEnabled(boolean isAutoAdjust) {
        setIsAutoAdjustNative(isAutoAdjust);
    }

    private native void setIsAutoAdjustNative(boolean isAutoAdjust);

    /**
     * Returns image scale as an image.
     * 
     * @return image scale.
     */
    public JavaImageBuffer getImage() {
        return getScaleImageNative();
    }

    private native JavaImageBuffer getScaleImageNative();

    /**
     * Returns current {@link AutoGainControl} implementation instance
     * 
     * @return {@link AutoGainControl} implementation instance
     */
    AutoGainControl getAutoGainControl() {
        return null;
    }

    /**
     * Sets new {@link AutoGainControl} as the AutoGainControl implementaion
     * instance.
     * 
     * @param autoGainControl
     *            {@link AutoGainControl} implementation instance.
     */
    void setAutoGainControl(AutoGainControl autoGainControl) {
    }

    /**
     * @hide - internal use Sets span.
     * @param span
     *            span
     */
    void setSpan(double span) {
    }

    /**
     * Returns span.
     * 
     * @hide - internal use
     * @return span
     */
    double getSpan() {
        return 0.0;
    }

    /**
     * @hide - internal use Sets the level value.
     * @param level
     *            with this value it is possible to set minimum value of scale
     *            bar range
     */
    void setLevel(double level) {
    }

    /**
     * @hide - internal use Gets the level value.
     * 
     * @return the level associated with image scale.
     */
    double getLevel() {
        return 0.0;
    }

    /**
     * @hide - internal use boolean determining whether span colors are used <br>
     * 
     * @return true or false
     */
    native boolean isUseBelowAndAboveSpanColors();

    /**
     * @hide - internal use sets boolean value determining whether span colors
     *       are used <br>
     * @param value
     *            of boolean value
     */
    void setUseBelowAndAboveSpanColors(boolean value) {
        setUseBelowAndAboveSpanColorsNative(value);

    }

    private native void setUseBelowAndAboveSpanColorsNative(boolean value);

    /**
     * @hide - internal use boolean determining if underflow and overflow colors
     *       are used <br>
     * @return true or false
     */
    native boolean isUseUnderflowAndOverflowColors();

    /**
     * @hide - internal use sets boolean value determining if underflow and
     *       overflow colors are used <br>
     * @param value
     *            of boolean value
     */
    void setUseUnderflowAndOverflowColors(boolean value) {
        setUseUnderflowAndOverflowColorsNative(value);
    }

    private native void setUseUnderflowAndOverflowColorsNative(boolean value);

    @Override
    public String toString() {
        // Both values are read through native calls, so the text shows the current native state at
        // the moment of the call.
        return "Scale [mIsAutoAdjust=" + isAutoAdjustEnabled() + ", mRange=" + getRange() + "]";
    }

    /**
     * * @hide - internal use boolean determining whether Scale will redraw
     * itself according to the examination of the image pixels.
     * 
     * @return true or false
     */
    boolean isUseGfScale() {
        return false;
    }

    /**
     * * @hide - internal use sets boolean determining whether Scale will redraw
     * itself according to the examination of the image pixels.
     * 
     * @param value
     *            of boolean value
     */
    void setUseGfScale(boolean value) {

    }
}
