/*
 * Works out how far bitmaps must turn by adding the screen rotation, reversed into degrees, to a
 * stored initial rotation and an optional selfie half turn from FlirPreferencesManager. That total
 * drives correct, the Surface constant used by ImagePostProcessor, and isLandscape. One shared
 * instance is kept and replaced when another display is passed.
 */
package com.zentetor.flirsdk.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Display;
import android.view.Surface;

import com.zentetor.flirone.sdk.util.DeviceUtils;

public class RotationCorrector
{
    private static RotationCorrector mInstance;

    private Display mDisplay;
    private final Matrix mRotationMatrix = new Matrix();

    // private constructor
    private RotationCorrector(Display display)
    {
        mDisplay = display;
    }

    private void fillRotationMatrix(Matrix rotationMatrix, Bitmap srcBmp)
    {
        int totalDegrees = getTotalRotation();
        // Any total other than 90, 180 or 270 leaves the matrix at identity.
        switch (totalDegrees % 360)
        {
            case 90:
                rotationMatrix.setRotate(90);
                // Rotating 90 degrees about the origin sends x into [-height, 0]; translating by
                // height brings it back to [0, height].
                rotationMatrix.postTranslate(srcBmp.getHeight(), 0.0f);
                break;
            case 180:
                rotationMatrix.setRotate(180);
                rotationMatrix.postTranslate(srcBmp.getWidth(), srcBmp.getHeight());
                break;
            case 270:
                rotationMatrix.setRotate(270);
                rotationMatrix.postTranslate(0.0f, srcBmp.getWidth());
                break;
        }
    }

    public static RotationCorrector getInstance(Display display)
    {
        // A new instance is made when none exists, when the stored display is null, or when a
        // non-null display has another id; passing null otherwise keeps the current instance.
        if (mInstance == null || mInstance.mDisplay == null ||
            display != null && mInstance.mDisplay.getDisplayId() != display.getDisplayId())
            mInstance = new RotationCorrector(display);
        return mInstance;
    }

    private int getScreenRotation()
    {
        switch (mDisplay.getRotation())
        {
            // Surface constants are reversed into degrees: ROTATION_90 gives 270 and ROTATION_270
            // gives 90.
            case Surface.ROTATION_90: return 270;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 90;
            default: return 0;
        }
    }

    private int getTotalRotation()
    {
        return (getScreenRotation() + getExternalRotation())%360;
    }

    public Bitmap correct(Bitmap srcBmp)
    {
        // The matrix is reset first so the previous call's rotation does not accumulate; an
        // identity result returns the source bitmap itself.
        mRotationMatrix.reset();
        fillRotationMatrix(mRotationMatrix, srcBmp);
        return mRotationMatrix.isIdentity()? srcBmp : Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), mRotationMatrix, false);
    }

    public int getExternalRotation()
    {
        int selfieRotation = 0;
        if(FlirPreferencesManager.getInstance().isSelfieMode()){
            selfieRotation = 180; // selfie mode adds a half turn
        }
        int result = FlirPreferencesManager.getInstance().getInitialRotation();

        // the selfie half turn only applies in some screen orientations, which differ per device
        int screenRotation = getScreenRotation();
        // Example on any other device: screen ROTATION_90 gives 270, so with selfie on and an
        // initial rotation of 0 the result is 180, and the total is (270+180)%360 = 90.
        if (DeviceUtils.isSamsungTabTenDevice())
        {
            if (screenRotation != 90 && screenRotation != 270)
                result += selfieRotation;
        }
        else
        {
            if (screenRotation != 0 && screenRotation != 180)
                result += selfieRotation;
        }

        return result%360;
    }

    public int getRotationAsSurfaceConst()
    {
        switch (getTotalRotation())
        {
            // This reverses getScreenRotation's mapping, so with no external rotation the
            // display's own constant comes back.
            case 90: return Surface.ROTATION_270;
            case 180: return Surface.ROTATION_180;
            case 270: return Surface.ROTATION_90;
            default: return Surface.ROTATION_0;
        }
    }

    public boolean isLandscape()
    {
        switch (getTotalRotation())
        {
            case 90:
            case 270:
                return true;
            default:
                return false;
        }
    }
}
