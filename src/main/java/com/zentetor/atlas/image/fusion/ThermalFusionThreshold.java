/*
 * Package-private base for threshold fusion modes that holds one threshold, 0 until set and stored
 * unchanged.
 */
package com.zentetor.atlas.image.fusion;

abstract class ThermalFusionThreshold extends ThermalFusion
{

	/**
	 * Protected, so subclasses can read or write it directly without going through setThreshold.
	 */
	protected double mThreshold;

	ThermalFusionThreshold()
	{
		super();
	}

	ThermalFusionThreshold(double threshold)
	{
		this();
		setThreshold(threshold);
	}

	public double getThreshold()
	{
		return mThreshold;
	}

	public void setThreshold(double threshold)
	{
		this.mThreshold = threshold;
	}
}
