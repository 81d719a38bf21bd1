package com.zentetor.atlas.image;

/**
 * Thermal values representing temperatures can be in following states:
 * <ul>
 * <li>{@link ThermalValueState#INVALID}</li>
 * <li>{@link ThermalValueState#OK}</li>
 * <li>{@link ThermalValueState#OVERFLOW}</li>
 * <li>{@link ThermalValueState#UNDERFLOW}</li>
 * <li>{@link ThermalValueState#OUTSIDE}</li>
 * <li>{@link ThermalValueState#WARNING}</li>
 * <li>{@link ThermalValueState#UNSTABLE}</li>
 * <li>{@link ThermalValueState#DELTA}</li>
 * </ul>
 */
public enum ThermalValueState {

	/**
	 * The Thermal Value is invalid value. This can happen for example at the
	 * borders of images or in case of fusion when the visual data is not
	 * matching with the thermal data.
	 */
	INVALID,

	/**
	 * Thermal Value is within the normal range of the thermal image data.
	 */
	OK,

	/**
	 * Thermal Value exceeds the maximum scale range.
	 */
	OVERFLOW,

	/**
	 * Thermal Value is below the minimum scale range.
	 */
	UNDERFLOW,

	/**
	 * Thermal Value is outside the range of the image data.
	 */
	OUTSIDE,

	/**
	 * Thermal Value is close to the upper or lower limit of the image data.
	 */
	WARNING,

	/**
	 * Thermal Value is not stable.
	 */
	UNSTABLE,

	/**
	 * The temperature difference between measurement areas.
	 */
	DELTA;
}
