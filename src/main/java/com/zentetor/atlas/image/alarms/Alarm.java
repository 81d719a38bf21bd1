/*
 * Package-private abstract base for alarms that declares name, isotherm and isotherm coverage and
 * indication accessors; HumidityAlarm and InsulationAlarm extend it and override none of them.
 */
package com.zentetor.atlas.image.alarms;

import com.zentetor.atlas.image.isotherms.Isotherm;

abstract class Alarm
{
	public Isotherm getIsotherm ()
	{
		return null;
	}
	
	public String getName ()
	{
		return null;
	}
	
	public boolean isIsoCoverage ()
	{
		return false;
	}
	
	public boolean isIsoIndication ()
	{
		return false;
	}
	
	public void setIsoCoverage (boolean isoCoverage)
	{
	}
	
	public void setIsotherm (Isotherm isotherm)
	{
	}
	
	public void setIsoIndication ()
	{
	}
	
	public void setName (String name)
	{
	}

}
