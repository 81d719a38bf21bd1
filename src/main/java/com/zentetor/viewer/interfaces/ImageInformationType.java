/*
 * Image information fields keyed by numeric type ids, with lookup from an id back to its constant.
 */
package com.zentetor.viewer.interfaces;

public enum ImageInformationType {
    CREATION_DATE(1), IMAGE_SIZE(2),

    CAMERA(3), LENS(4), EMISSIVITY(11), REFL_TEMP(12), DISTANCE(13), RELATIVE_HUMIDITY(14), ATMOSPHERIC_TEMPERATURE(15), TRANSMISSION(16),

    IR_WINDOW_TEMP(17), IR_WINDOW_TRANSMISSION(18), DESCRIPTION(21), VOICE_ANNOTATION(22), CAMERA_SN(23), COMPASS_DEGREES(24),

    INDOOR_TEMP(25), OUTDOOR_TEMP(26), TEXT_ANNOTATION(31);

    public static ImageInformationType getItemById(final int typeId) {

        for (ImageInformationType informatonType : ImageInformationType.values()) {
            if (informatonType.mTypeId == typeId) {
                return informatonType;
            }
        }
        // Unknown ids, including gaps such as 5 to 10 or 19 to 20, return null rather than a
        // fallback constant, so callers must check the result.
        return null;
    }

    private final int mTypeId;

    private ImageInformationType(final int typeId) {
        mTypeId = typeId;
    }

    public int getTypeId() {
        return mTypeId;
    }
}
