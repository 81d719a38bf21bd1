/*
 * Single-method callback contract, invoked with no arguments for a back-key event.
 */
package com.zentetor.flirsdk.sample.meterlink;

public interface OnKeyBackEventDispatchedListener {
	void onKeyBackEvent();
}
