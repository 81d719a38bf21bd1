/*
 * Kinds of camera service; each CameraService subclass returns one of these from getType.
 */
package com.zentetor.atlas.live.device.services;

public enum CameraServices {

	MEASUREMENTS_SERVICE,
	
	IMPORT_SERVICE,
	
	PALETTES_SERVICE,
	
	ISOTHERMS_SERVICE,
	
	ALARMS_SERVICE,
	
	IMAGE_PARAMETERS_SERVICE,
	
	SNAPSHOT_SERVICE,
}
