/*
 * Camera service of type MEASUREMENTS_SERVICE. Its constructor is private, so only code inside
 * this class can create one, and add returns false for any shape.
 */
package com.zentetor.atlas.live.device.services;

import com.zentetor.atlas.image.measurements.MeasurementShape;
import com.zentetor.atlas.live.device.Camera;

public final class CameraMeasurementService extends CameraService {

	private CameraMeasurementService(Camera camera) {
		super(camera);
	}
	
	public boolean add(MeasurementShape shape) {
		return false;
	}
	
	@Override
	public CameraServices getType() {
		return CameraServices.MEASUREMENTS_SERVICE;
	}	
}
