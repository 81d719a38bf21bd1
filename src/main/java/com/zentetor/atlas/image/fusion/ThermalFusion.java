/*
 * Abstract base for thermal fusion modes; only classes in this package can subclass it.
 */
package com.zentetor.atlas.image.fusion;

public abstract class ThermalFusion extends FusionMode
{

	ThermalFusion()
	{
		super();
	}
}
