/*
 * Actions on a stored image: load its measurements into a list the caller supplies, or render it
 * to a Bitmap.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import android.graphics.Bitmap;

import com.zentetor.flirsdk.logging.LogMeasurement;

import java.util.ArrayList;

public interface LoggingActionInterface {
    
    public void loadMeasurementsFromImage(String imagePath, ArrayList<LogMeasurement> items);
    
    public Bitmap renderImage(String imagePath);
    
}
