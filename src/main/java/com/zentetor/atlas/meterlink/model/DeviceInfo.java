/*
 * Describes a connected meter: protocol version, meter type, channel count, battery and trigger
 * flags, model name and serial number. The meter type arrives as an index through jSetMeterType
 * and is mapped to a MeterType constant by position, with indices past the end clamped to the last
 * constant. equals calls methods on modelName and serialNumber, and hashCode also on meterType, so
 * those must be set before comparing or hashing.
 */
package com.zentetor.atlas.meterlink.model;

public class DeviceInfo {

    /* --- Members ----------------------------------------------------------- */
    public int protocolVersion;
    public MeterType meterType;
    public int channelCount;
    public boolean isBatteryLow;
    public boolean isTriggerPressed;
    public boolean isSecondTriggerPressed;
    public boolean isAutoPowerOff;
    public String modelName;
    public String serialNumber;

    /* --- Methods: JNI writes ----------------------------------------------- */
    private void jSetMeterType(final int ordinal) {
        final MeterType[] values = MeterType.values();
        // MeterType has 18 constants, so ordinal 3 gives TEMPERATUREMETER and 18 or more gives
        // INVALID.
        meterType = ordinal >= values.length
                ? values[values.length - 1]
                : values[ordinal];
    }

    /* --- Methods: Constructors --------------------------------------------- */
    private DeviceInfo() {
    }

    /* --- Methods: Interface overriding ------------------------------------- */
    @SuppressWarnings("PointlessBitwiseExpression")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DeviceInfo that = (DeviceInfo) o;

        // Primitive fields are checked first, then the enum by identity, then the two strings.
        if (protocolVersion != that.protocolVersion) return false;
        if (channelCount != that.channelCount) return false;
        if (isBatteryLow != that.isBatteryLow) return false;
        if (isTriggerPressed != that.isTriggerPressed) return false;
        if (isSecondTriggerPressed != that.isSecondTriggerPressed) return false;
        if (isAutoPowerOff != that.isAutoPowerOff) return false;
        if (meterType != that.meterType) return false;
        if (!modelName.equals(that.modelName)) return false;
        return serialNumber.equals(that.serialNumber);

    }

    @SuppressWarnings("PointlessBitwiseExpression")
    @Override
    public int hashCode() {
        // Folds the same fields as equals with the 31 multiplier, so equal instances hash alike.
        int result = protocolVersion;
        result = 31 * result + meterType.hashCode();
        result = 31 * result + channelCount;
        result = 31 * result + (isBatteryLow ? 1 : 0);
        result = 31 * result + (isTriggerPressed ? 1 : 0);
        result = 31 * result + (isSecondTriggerPressed ? 1 : 0);
        result = 31 * result + (isAutoPowerOff ? 1 : 0);
        result = 31 * result + modelName.hashCode();
        result = 31 * result + serialNumber.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "protocolVersion=" + protocolVersion +
                ", meterType=" + meterType +
                ", channelCount=" + channelCount +
                ", isBatteryLow=" + isBatteryLow +
                ", isTriggerPressed=" + isTriggerPressed +
                ", isSecondTriggerPressed=" + isSecondTriggerPressed +
                ", isAutoPowerOff=" + isAutoPowerOff +
                ", modelName='" + modelName + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
