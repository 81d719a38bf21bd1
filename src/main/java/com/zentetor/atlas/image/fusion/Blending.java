/*
 * Fusion mode that holds a blend level and a visual color mode, set either through the chained
 * constructors or through the setters.
 */
package com.zentetor.atlas.image.fusion;

import com.zentetor.atlas.image.VisualColorMode;

public final class Blending extends FusionMode
{
	private double mLevel;
	private VisualColorMode mVisualColorMode;

	public Blending()
	{
		super();
	}

	public Blending(double level)
	{
		this();
		setLevel(level);
	}

	/**
	 * Chains to Blending(double) and then to Blending(), so super() runs once and the level is set
	 * before the color mode.
	 */
	public Blending(double level, VisualColorMode visualColorMode)
	{
		this(level);
		setVisualColorMode(visualColorMode);
	}

	public double getLevel()
	{
		return mLevel;
	}

	public VisualColorMode getVisualColorMode()
	{
		return mVisualColorMode;
	}

	/**
	 * Stores the level as given, with no range check.
	 */
	public void setLevel(double level)
	{
		this.mLevel = level;
	}

	public void setVisualColorMode(VisualColorMode visualColorMode)
	{
		this.mVisualColorMode = visualColorMode;
	}
}
