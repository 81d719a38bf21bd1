/*
 * Post-processes a saved thermal image. postProcessImage loads the file at the URI's path into the
 * shared FlirImage, turns it to match the total rotation reported by RotationCorrector, and saves
 * a JPEG overlay through JpegOverlay. The overlay is 640 by 480 for quarter turns and 480 by 640
 * otherwise.
 */
package com.zentetor.flirsdk.tools;

import android.content.Context;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.util.JpegOverlay;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.manager.ImageRenderer;

public class ImagePostProcessor
{
    public static void postProcessImage(Uri uri, Context context)
    {
        postProcessImageIditarodStyle(uri, context);
    }

    private static void postProcessImageMonarchStyle(Uri uri, Context context)
    {
        String imagePath = uri.getPath();
        FlirImage flirImage = FlirImage.getInstance(context);
        flirImage.load(imagePath);
        JpegOverlay.saveOverlay(context, 480, 640, flirImage, null);
    }

    private static void postProcessImageToolsStyle(Uri uri, Context context)
    {
        String imagePath = uri.getPath();
        SystemImage.getInstance(context).loadImage(imagePath);
        ImageRenderer renderer = new ImageRenderer(context, imagePath, false);
        renderer.render();
        renderer.save();
    }

    private static void postProcessImageIditarodStyle(Uri uri, Context context)
    {
        // The context's default display feeds RotationCorrector, which replaces its shared
        // instance if this display has a different id.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        String imagePath = uri.getPath();
        FlirImage flirImage = FlirImage.getInstance(context);
        flirImage.load(imagePath);
        // rotate the image to match the current orientation and pick the overlay size
        int portraitWidth = 480;
        int portraitHeight = 640;
        int landscapeWidth = 640;
        int landscapeHeight = 480;
        // RotationCorrector maps total degrees to Surface constants in reverse: for example, a
        // total of 90 gives ROTATION_270, so the image is turned by +90 there.
        int rotation = RotationCorrector.getInstance(display).getRotationAsSurfaceConst();
        int overlayWidth = landscapeWidth;
        int overlayHeight = landscapeHeight;
        switch (rotation)
        {
            case Surface.ROTATION_90:
                flirImage.rotate(-90);
                break;
            case Surface.ROTATION_270:
                flirImage.rotate(90);
                break;
            // A half turn is applied as two -90 steps, then execution continues into default, so
            // 180 keeps the portrait 480 by 640 size like ROTATION_0.
            case Surface.ROTATION_180:
                flirImage.rotate(-90);
                flirImage.rotate(-90);
            default:
                overlayWidth = portraitWidth;
                overlayHeight = portraitHeight;
                break;
        }
        JpegOverlay.saveOverlay(context, overlayWidth, overlayHeight, flirImage, null);
    }
}
