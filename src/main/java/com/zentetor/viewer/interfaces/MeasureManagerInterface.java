/*
 * Contract for a measurement host that adds and deletes MeasureItem points, records image
 * dimensions, and exposes zoom factor, context and a diff item.
 */
package com.zentetor.viewer.interfaces;

import android.content.Context;

import com.zentetor.viewer.manager.data.MeasureItem;

public interface MeasureManagerInterface {

    void deleteMeasurePoint(final MeasureItem item);

    void setImageDimensions(int width, int height);

    int getImageWidth();

    int getImageHeight();

    MeasureItem getDiff();

    float getZoomFactor();

    Context getContext();

    void addMeasurement(final MeasureItem item);
}
