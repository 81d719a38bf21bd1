/*
 * Lists the kinds of measurement shape; a spot shape reports SPOT.
 */
package com.zentetor.atlas.image.measurements;

public enum MeasurementType {
	SPOT,
	RECTANGLE,
	ELLIPSE,
	LINE,
	POLYGON,
	DELTA,
}
