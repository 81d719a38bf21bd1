/*
 * Holds a fusion setup: a current mode and one slot for each concrete mode type (blending, MSX,
 * picture-in-picture, the three thermal fusion variants, thermal only and visual only), plus a
 * visual bitmap. Each setter stores the reference it receives and each getter returns it, so every
 * slot starts as null. The current mode is separate from the per-type slots. Passing an Msx to
 * setMode does not fill getMsx, and calling setMsx does not change getMode.
 */
package com.zentetor.atlas.image.fusion;

import com.zentetor.atlas.image.Bitmap;
import com.zentetor.atlas.image.ThermalImage;

 public class Fusion
{
	private Blending mBlending;

	/**
	 * Typed as the abstract base, so it can hold any concrete mode; its runtime type shows which
	 * kind is active.
	 */
	private FusionMode mMode;

	private Msx mMsx;

	private PictureInPicture mPip;

	private ThermalFusionAbove mThermalFusionAbove;

	private ThermalFusionBelow mThermalFusionBelow;

	private ThermalFusionInterval mThermalFusionInterval;

	private ThermalImage mThermalImage;

	private ThermalOnly mThermalOnly;

	private Bitmap mVisualImage;

	private VisualOnly mVisualOnly;

	public Blending getBlending()
	{
		return mBlending;
	}

	public FusionMode getMode()
	{
		return mMode;
	}

	public Msx getMsx()
	{
		return mMsx;
	}

	public PictureInPicture getPip()
	{
		return mPip;
	}

	public ThermalFusionAbove getThermalFusionAbove()
	{
		return mThermalFusionAbove;
	}

	public ThermalFusionBelow getThermalFusionBelow()
	{
		return mThermalFusionBelow;
	}

	public ThermalFusionInterval getThermalFusionInterval()
	{
		return mThermalFusionInterval;
	}

	public ThermalOnly getThermalOnly()
	{
		return mThermalOnly;
	}

	public Bitmap getVisualImage()
	{
		return mVisualImage;
	}

	public VisualOnly getVisualOnly()
	{
		return mVisualOnly;
	}

	public void setBlending(Blending blending)
	{
		this.mBlending = blending;
	}

	/**
	 * Accepts any FusionMode, including null, and does not check it against the per-type slots.
	 */
	public void setMode(FusionMode mode)
	{
		this.mMode = mode;
	}

	public void setMsx(Msx msx)
	{
		this.mMsx = msx;
	}

	public void setPip(PictureInPicture pip)
	{
		this.mPip = pip;
	}

	public void setThermalFusionAbove(ThermalFusionAbove thermalFusionAbove)
	{
		this.mThermalFusionAbove = thermalFusionAbove;
	}

	public void setThermalFusionBelow(ThermalFusionBelow thermalFusionBelow)
	{
		this.mThermalFusionBelow = thermalFusionBelow;
	}

	public void setThermalFusionInterval(
			ThermalFusionInterval thermalFusionInterval)
	{
		this.mThermalFusionInterval = thermalFusionInterval;
	}

	public void setThermalOnly(ThermalOnly thermalOnly)
	{
		this.mThermalOnly = thermalOnly;
	}

	public void setVisualOnly(VisualOnly visualOnly)
	{
		this.mVisualOnly = visualOnly;
	}
}
