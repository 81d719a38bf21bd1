/*
 * Picture-in-picture fusion mode that stores an area rectangle, a blending value and a visual
 * color mode, set through chained constructors or setters.
 */
package com.zentetor.atlas.image.fusion;

import com.zentetor.atlas.image.Rect;
import com.zentetor.atlas.image.VisualColorMode;

public final class PictureInPicture extends FusionMode
{
	private Rect mArea;

	private double mBlending;

	private VisualColorMode mColor;

	public PictureInPicture()
	{
		super();
	}

	public PictureInPicture(Rect area)
	{
		this();
		setArea(area);
	}

	public PictureInPicture(Rect area, VisualColorMode color)
	{
		this(area);
		setColor(color);
	}

	/**
	 * Converts an origin and a size into edge form by passing x+width and y+height as the last two
	 * Rect arguments. For example, x=10, y=20, width=100, height=50 gives Rect(10, 20, 110, 70).
	 */
	@SuppressWarnings("unused")
	private void jSetRectangle(int x, int y, int width, int height)
	{
		mArea = new Rect(x,y,x+width,y+height);
	}

	public Rect getArea()
	{
		return mArea;
	}

	public double getBlending()
	{
		return mBlending;
	}

	public VisualColorMode getColor()
	{
		return mColor;
	}

	public boolean isUseBlending()
	{
		return false;
	}

	/**
	 * Keeps the caller's Rect reference, not a copy.
	 */
	public void setArea(Rect area)
	{
		this.mArea = area;
	}

	public void setBlending(double blending)
	{
		this.mBlending = blending;
	}

	public void setColor(VisualColorMode color)
	{
		this.mColor = color;
	}

	public void setUseBlending(boolean useBlending)
	{
	}
}
