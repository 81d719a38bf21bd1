/*
 * Builds paths under the app's external files directory and reads the installed version name; the
 * path helpers return null when the context or the external files directory is missing, and
 * getCameraFilesDirectory passes that null on.
 */
package com.zentetor.flirone.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Constants
{
    public static final String getCameraFilesDirectory(Context context) {
        String path = getCameraFilesPath(context);
        // The base path already ends in a slash, so an external directory D yields D/CameraFiles.
        return path == null ? null : path + "CameraFiles";
    }

    public static final String getCameraFilesPath(Context context){
        if(context == null){
            return null;
        }

        if(context.getExternalFilesDir(null) == null){
            return null;
        }

        return  context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

	public static String versionNameFromContext(Context context)
	{
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e){
			// A dash is returned when the package manager cannot find this package.
			return "-";
		}
	}
}
