/*
 * MSX fusion mode holding one alpha value, which defaults to 0 and is stored unchanged with no
 * range check.
 */
package com.zentetor.atlas.image.fusion;

public final class Msx extends FusionMode
{
	private double mAlpha = 0;

	public Msx()
	{
		super();
	}

	public Msx(double alpha)
	{
		this();
		setAlpha(alpha);
	}

	public double getAlpha()
	{
		return mAlpha;
	}

	public void setAlpha(double alpha)
	{
		this.mAlpha = alpha;
	}
}
