/*
 * Package-private DELTA shape: getType reports DELTA, while moveTo and offset change nothing and
 * throw nothing.
 */
package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;

class MeasurementDelta extends MeasurementShape
{
    @Override
    public MeasurementType getType() {
        return MeasurementType.DELTA;
    }

    @Override
    public void moveTo(Point location) {

    }

    @Override
    public void offset(int dx, int dy) {

    }
}
