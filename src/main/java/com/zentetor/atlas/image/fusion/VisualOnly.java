/*
 * Visual-only fusion mode that holds a visual color mode, which is COLOR when built with no
 * argument.
 */
package com.zentetor.atlas.image.fusion;

import com.zentetor.atlas.image.VisualColorMode;

public final class VisualOnly extends FusionMode
{

	private VisualColorMode mColor;

	public VisualOnly()
	{
		this(VisualColorMode.COLOR);
	}

	public VisualOnly(VisualColorMode color)
	{
		super();
		this.mColor = color;
	}

	/**
	 * Maps an ordinal to its enum constant. An index below 0 or at least values().length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@SuppressWarnings("unused")
	private void jSetColor(int colorMode)
	{
		mColor = VisualColorMode.values()[colorMode];
	}

	public VisualColorMode getColor()
	{
		return mColor;
	}

	public void setColor(VisualColorMode color)
	{
		this.mColor = color;
	}
}
