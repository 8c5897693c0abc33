/*
 * Only the nested enum of four right-angle frame rotations lives here.
 */
package com.dravania.camera;

/**
 * Holds the frame rotation type.
 */
public class RotationManager {

	public enum Rotation { R_0, R_90, R_180, R_270 }
}
