/*
 * Insulation alarm that extends Alarm. It holds an insulation factor, indoor and outdoor air
 * temperatures, an isotherm coverage threshold, a measurement rectangle and a reserved flag. Each
 * value has a setter that stores it unchanged and a getter that returns it, with no range checks
 * and no derived values. Until set, the numbers read 0.0, the flag reads false and the rectangle
 * reads null.
 */
package com.zentetor.atlas.image.alarms;

import com.zentetor.atlas.image.measurements.MeasurementRectangle;

class InsulationAlarm extends Alarm
{
	private double InsulationFactor;
	private double IndoorAirTemperature;
	private double OutdoorAirTemperature;
	private double IsoCoverageThreshold;
	private MeasurementRectangle measurementRectangle;
	private boolean Reserved;
	
	public double getIndoorAirTemperature ()
	{
		return IndoorAirTemperature;
	}
	
	public double getInsulationFactor ()
	{
		return InsulationFactor;
	}
	
	public double getIsoCoverageThreshold ()
	{
		return IsoCoverageThreshold;
	}
	
	public MeasurementRectangle getMeasurementRectangle ()
	{
		return measurementRectangle;
	}
	
	public double getOutdoorAirTemperature ()
	{
		return OutdoorAirTemperature;
	}
	
	public boolean isReserved ()
	{
		return Reserved;
	}
	
	public void setIndoorAirTemperature (double indoorAirTemperature)
	{
		IndoorAirTemperature = indoorAirTemperature;
	}
	
	public void setInsulationFactor (double insulationFactor)
	{
		InsulationFactor = insulationFactor;
	}
	
	public void setIsoCoverageThreshold (double isoCoverageThreshold)
	{
		IsoCoverageThreshold = isoCoverageThreshold;
	}
	
	public void setMeasurementRectangle (MeasurementRectangle measurementRectangle)
	{
		// Keeps the caller's reference, not a copy; passing null clears it.
		this.measurementRectangle = measurementRectangle;
	}
	
	public void setOutdoorAirTemperature (double outdoorAirTemperature)
	{
		OutdoorAirTemperature = outdoorAirTemperature;
	}
	
	public void setReserved (boolean reserved)
	{
		Reserved = reserved;
	}
	
	
}
