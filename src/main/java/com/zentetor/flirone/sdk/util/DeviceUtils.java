/*
 * Reports whether the device is a Samsung SM-T800, comparing manufacturer and model
 * case-insensitively.
 */
package com.zentetor.flirone.sdk.util;

import android.os.Build;

public class DeviceUtils
{
	public static boolean isSamsungTabTenDevice(){
		return (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase
				("SM-T800"));
	}

}
