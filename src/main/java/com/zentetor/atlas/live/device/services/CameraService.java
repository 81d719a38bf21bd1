/*
 * Base for per-camera services: it holds the camera each service acts on and makes every subclass
 * report its CameraServices type.
 */
package com.zentetor.atlas.live.device.services;

import com.zentetor.atlas.live.device.Camera;

public abstract class CameraService {

	protected final Camera mCamera;
	
	protected CameraService(Camera camera) {
		mCamera = camera;
	}
	
	public abstract CameraServices getType();
	
}
