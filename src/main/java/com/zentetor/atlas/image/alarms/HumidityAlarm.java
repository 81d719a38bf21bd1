/*
 * Humidity alarm that extends Alarm with settable values: a relative humidity alarm level, an
 * atmospheric temperature, a relative air humidity, an isotherm coverage threshold and a
 * measurement rectangle. Each setter stores its argument unchanged and its getter returns it, with
 * no range check. The doubles read 0.0 and the rectangle reads null until they are set.
 */
package com.zentetor.atlas.image.alarms;

import com.zentetor.atlas.image.measurements.MeasurementRectangle;

class HumidityAlarm extends Alarm
{
	private double RelativeHumidityAlarmLevel;
	private double AtmosphericTemperature;
	private double RelativeAirHumidity;
	private double IsoCoverageThreshold;
	private MeasurementRectangle measurementRectangle;

	/**
	 * Takes all three inputs as arguments and reads none of this alarm's fields, so it can be
	 * called without an instance.
	 */
	public static double CalculateRelativeHumidityAlarmTemperature(
			double atmosphericTemperature,
			double relativeAirHumidity,
			double relativeHumidityAlarmLevel)
	{
		return 0.0;
	}
	
	public double calculateRelativeHumidityAlarmTemperature()
	{
		return 0.0;
	}
	
	public double getAtmosphericTemperature()
	{
		return AtmosphericTemperature;
	}
	
	public double getIsoCoverageThreshold()
	{
		return IsoCoverageThreshold;
	}
	
	public MeasurementRectangle getMeasurementRectangle()
	{
		return measurementRectangle;
	}
	
	public double getRelativeAirHumidity()
	{
		return RelativeAirHumidity;
	}
	
	public double getRelativeHumidityAlarmLevel()
	{
		return RelativeHumidityAlarmLevel;
	}
	
	public void setAtmosphericTemperature(double atmosphericTemperature)
	{
		AtmosphericTemperature = atmosphericTemperature;
	}
	
	public void setIsoCoverageThreshold(double isoCoverageThreshold)
	{
		IsoCoverageThreshold = isoCoverageThreshold;
	}
	
	public void setMeasurementRectangle(MeasurementRectangle measurementRectangle)
	{
		// Keeps the caller's reference rather than a copy; passing null clears it.
		this.measurementRectangle = measurementRectangle;
	}
	
	public void setRelativeAirHumidity(double relativeAirHumidity)
	{
		RelativeAirHumidity = relativeAirHumidity;
	}		
	
	public void setRelativeHumidityAlarmLevel(double relativeHumidityAlarmLevel)
	{
		RelativeHumidityAlarmLevel = relativeHumidityAlarmLevel;
	}
	
}
