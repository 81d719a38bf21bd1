/*
 * Final threshold mode that adds nothing to ThermalFusionThreshold; only its type distinguishes it
 * from ThermalFusionAbove.
 */
package com.zentetor.atlas.image.fusion;

public final class ThermalFusionBelow extends ThermalFusionThreshold
{
	public ThermalFusionBelow()
	{
		super();
	}

	public ThermalFusionBelow(double threshold)
	{
		super(threshold);
	}
}
