/*
 * Public holder type whose package-private constructor means only code in the alarms package can
 * create it.
 */
package com.zentetor.atlas.image.alarms;

public class AlarmCollection
{
	AlarmCollection()
	{
	}
}
