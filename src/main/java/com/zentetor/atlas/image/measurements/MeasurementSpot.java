package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.Point;
import com.zentetor.atlas.image.ThermalValue;

@SuppressWarnings("unused")
public class MeasurementSpot extends MeasurementShape {
	@Override
	public MeasurementType getType() {
		return MeasurementType.SPOT;
	}
	
	/**
	 * Return the value of the measured spot point
	 * @return ThermalValue object on the point
	 */
	public ThermalValue getValue() {
    	return getThermalValueNative(mIdentity);
    }
	
	/**
	 * Retrieve the X position of the measured spot point
	 * @return int value point on the x-axis
	 */
    public int getX() {
    	Point point = getPositionNative(mIdentity); 
    	// The native lookup may return no point; -1 then stands for "no position".
    	return point != null ? point.x : -1;
    }

    /**
     * Retrieve the Y position of the measured spot point
     * @return int value point on the y-axis
     */
    public int getY() {
    	Point point = getPositionNative(mIdentity); 
    	return point != null ? point.y : -1;
    }

    @Override
    public void moveTo(Point p) throws MeasurementException {
		// Validity is checked first, so an invalid shape throws before the native move is issued.
		checkValid();
		moveToNative(mIdentity, p.x, p.y);
	}
    
    @Override
    public void offset(int xOffset, int yOffset) throws MeasurementException {
		// Shifts from the current position, e.g. a spot at (10, 20) with offset(5, -3) moves to
		// (15, 17). X and Y are read by separate native calls.
		Point p = new Point(getX() + xOffset, getY() + yOffset);
		moveTo(p);
	}

    /**
     * Sets the X position of the spot
     * @param x - the new spot position
     * @throws MeasurementException
     */
	public void setX(int x) throws MeasurementException {
		checkValid();
		// Y is read back so that only X changes; the validity check runs before that read.
		moveToNative(mIdentity, x, getY());
	}
	
	/**
     * Sets the Y position of the spot
     * @param y - the new spot position
	 * @throws MeasurementException
     */
	public void setY(int y) throws MeasurementException {
		checkValid();
		moveToNative(mIdentity, getX(), y);
	}
    
    @Override
	public String toString() {
		return "MeasurementSpot [x=" + getX() + ", y=" + getY() + 
				", Value=" + getValue() + "]";
	}

    /**
     * Private, so no other class can construct a spot directly.
     */
    private MeasurementSpot() {}

    private native Point getPositionNative(Guid uid);
    private native void moveToNative(Guid uid, int x, int y);
    private native ThermalValue getThermalValueNative(Guid uid);
}
