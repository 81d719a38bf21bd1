/*
 * Final threshold mode that adds nothing to ThermalFusionThreshold; only its type distinguishes it
 * from ThermalFusionBelow.
 */
package com.zentetor.atlas.image.fusion;

public final class ThermalFusionAbove extends ThermalFusionThreshold
{
	public ThermalFusionAbove()
	{
		super();
	}

	public ThermalFusionAbove(double threshold)
	{
		super(threshold);
	}
}
