/*
 * Implementers must treat a null camera as a failed open, not as a camera to use.
 */
package com.dravania.camera.controls;

import android.hardware.Camera;

/**
 * Told of each newly opened camera, or of null when opening failed.
 */
public interface CameraInitListener {

	void OnCameraInitialized(Camera camera);
}
