/*
 * Package-private POLYGON shape: getType returns POLYGON, and moveTo and offset leave it unchanged
 * without throwing.
 */
package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;

class MeasurementPolygon extends MeasurementShape
{
    @Override
    public MeasurementType getType() {
        return MeasurementType.POLYGON;
    }

    @Override
    public void moveTo(Point location) {

    }

    @Override
    public void offset(int dx, int dy) {

    }
}
