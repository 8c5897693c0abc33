/*
 * Camera operations a node exposes: zoom to a step, torch on or off, focus on a region, and taking
 * a picture with options for a given node id.
 */
package com.dravania.sharelens;

import android.graphics.Rect;
import android.hardware.Camera;

public interface CamApi {
	public abstract void requestZoom(int idx);
	public abstract void setFlashTorch(boolean onOff);
	public abstract void requestPicture(SnapshotOptions sro, String nodeId);
	public abstract void setPictureTakenCallback(Camera.PictureCallback cb);
	
	public abstract void requestFocus(Rect delta);
}
