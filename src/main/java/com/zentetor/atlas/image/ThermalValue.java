package com.zentetor.atlas.image;

/**
 * The class represents a thermal value in some specific coordinate. This thermal
 * value is measured in a thermal image.
 */
public class ThermalValue {

	private double mValue;
	private ThermalValueState mState;

	/**
	 * The index follows ThermalValueState declaration order, e.g. 0 is INVALID and 1 is OK. A
	 * value outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	private void setStateInt(int state) {

		mState = ThermalValueState.values()[state];
	}

	/**
	 * Gets the state of the thermal value.
	 * 
	 * @see ThermalValueState
	 * 
	 * @return the state of the value.
	 */
	public ThermalValueState getState() {
		return mState;
	}

	/**
	 * Gets the current thermal value.
	 * 
	 * @return thermal value.
	 */
	public double getValue() {
		return mValue;
	}

	/**
	 * Sets the ThermalValue state.
	 */
	public void setState(ThermalValueState state) {
		mState = state;
	}

	/**
	 * Sets the ThermalValue value (temperature).
	 */
	public void setValue(double value) {
		mValue = value;
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		sb.append("ThermalValue [mValue=");
		sb.append(mValue);
		sb.append(", mState=");
		sb.append(mState);
		sb.append("]");

		return sb.toString();
	}

}
