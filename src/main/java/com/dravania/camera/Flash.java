/*
 * Implementers switch the torch with two separate calls; nothing here reports whether it is lit.
 */
package com.dravania.camera;

/**
 * Torch control of a camera view.
 */
public interface Flash {

	void turnOnFlash();

	void turnOffFlash();
}
