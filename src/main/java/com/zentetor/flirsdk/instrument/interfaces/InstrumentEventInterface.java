package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.instrument.Instrument;

/**
 * Common Interface for Instrument Event listeners, used when handling events triggered by the
 * connected instruments.
 */
public interface InstrumentEventInterface {
	/**
	 * Shared base for the camera and Meterlink listeners, which add device-specific events.
	 */
	void onInstrumentConnected(Instrument i);
	void onValueUpdated(Instrument i);
	void onInstrumentLost(Instrument i);
}
