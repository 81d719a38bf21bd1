/*
 * Thermal fusion mode that holds a minimum and a maximum as a Range of Double.
 */
package com.zentetor.atlas.image.fusion;

import com.zentetor.atlas.image.Range;

public final class ThermalFusionInterval extends ThermalFusion
{

	private Range<Double> mRange;

	public ThermalFusionInterval()
	{
		super();
		// Starts with a 0 to 0 range, so getRange does not return null on an instance built with
		// no arguments.
		mRange = new Range<Double>(0d, 0d);
	}

	public ThermalFusionInterval(double minimum, double maximum)
	{
		// Skips this(), and with it the 0 to 0 default; super() still runs implicitly, and
		// setRange builds the range.
		setRange(minimum, maximum);
	}

	@SuppressWarnings("unused")
	private double getRangeMax()
	{
		return mRange.getMaximum();
	}

	@SuppressWarnings("unused")
	private double getRangeMin()
	{
		return mRange.getMinimum();
	}

	public Range<Double> getRange()
	{
		return mRange;
	}

	/**
	 * Creates a new Range each time instead of changing the old one, so a Range returned earlier
	 * by getRange keeps its old bounds.
	 */
	public void setRange(double minimum, double maximum)
	{
		mRange = new Range<Double>(minimum, maximum);
	}
}
