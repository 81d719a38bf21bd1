/*
 * Renders a thermal image into a bitmap of the requested size, draws its measurement overlay on
 * top and saves the result through the image. The base bitmap is fit and centered with
 * ImageMatrix, then the canvas matrix is cleared so the overlay renderer, sized to the output,
 * draws without that transform. Returns false, saving nothing, when the image renders no bitmap.
 */
package com.zentetor.flirone.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units;

public class JpegOverlay {
    /**
     * A portrait default, 480 wide by 640 high; saveOverlay itself takes the size as arguments.
     */
    public static final int OVERLAY_WIDTH = 480;
    public static final int OVERLAY_HEIGHT = 640;

    public static boolean saveOverlay(Context context, int overlayWidth, int overLayHeight,
                                      FlirImage image, String outFileName)
    {
        OverlayRenderer renderer = new OverlayRenderer(context);
        // The renderer is given the raw IR size and the instability flag before any drawing.
        renderer.setIRSize(image.getRawIRWidth(), image.getRawIRHeight());
        renderer.setIsImageApprox(image.isImageUnstable());
        Bitmap combinedBitmap = Bitmap.createBitmap(overlayWidth, overLayHeight, Bitmap.Config.ARGB_8888);

        Canvas surface = new Canvas(combinedBitmap);

        Bitmap baseBitmap = image.render();

        if (baseBitmap != null) {
            surface.concat(ImageMatrix.scale(new Matrix(), overlayWidth, overLayHeight, baseBitmap));
            surface.drawBitmap(baseBitmap, 0, 0, null);

            renderer.setRenderedSize(overlayWidth, overLayHeight);
            // The overlay is drawn in the output's own pixels, in the app's temperature unit
            // (matched by its symbol).
            String symbol = ((Units.TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(context)).getUnit();
            TempUnit units = TempUnit.CELSIUS;
            // The loop does not stop at a match, so the last unit with a matching symbol wins, and
            // Celsius stays when none match.
            for (TempUnit unit : TempUnit.values()) {
                if (unit.getSymbol().equals(symbol)) {
                    units = unit;
                }
            }
            // Without this reset the base bitmap's scale and centering offset would also apply to
            // the overlay.
            surface.setMatrix(null);
            renderer.draw(surface, image.getMeasurements(), units);
            // A null file name falls back to the file the image was loaded from.
            image.save(
                    outFileName != null ? outFileName : image.getLoadedFile(),
                    combinedBitmap);

            return true;
        }
        return false;
    }
}
