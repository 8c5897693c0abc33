/*
 * Handle to one frame slot kept in a BAMInterface store under a fixed id, plus metadata for that
 * capture: timestamp, burst id, rotation, camera id, light setup and tag. Frame bytes are not held
 * here, because putData and getData forward to the store with this handle's id. The handle itself
 * owns only its thumbnail int array.
 */
package com.dravania.camera.memory;

import com.dravania.camera.RotationManager;

public class ByteArray {

	private int id;
	private BAMInterface bami;
	private int[] thumbnail; 
	private long burstId; 
	
	public String getTag() {return tag;}
	
	public void setTag(String tag) {this.tag = tag;}

	private String tag; 
	
	public long getBurstId() { return burstId;}
	public void setBurstId(long id) { burstId = id;}
	public RotationManager.Rotation getRotation() {return this.rotation;}

	private RotationManager.Rotation rotation;
	
	public ByteArray(int id, BAMInterface bami, int thumbSize) {
		this.id = id;
		this.bami = bami;
		this.thumbnail = new int[thumbSize];
	}
	
	public void release(){
	}

	public void putData(byte[] data) {
		this.bami.putData(this.id, data);
	}
	
	public byte[] getData() {
		// The store's own copy buffer is passed in, so what comes back depends on the store.
		// JavaArrays and DirectBuffersArrays return their stored array itself.
		return this.bami.getData(this.id,this.bami.getCopyBuffer());
	}
	
	private long timestamp;

	public long getTimestamp() {return timestamp;}
	public void setTimestamp(long timestamp) {this.timestamp = timestamp;}
	
	public void setOrientation(RotationManager.Rotation rotation) {
		this.rotation = rotation;
	}
	
	public int[] getThumbnailPixels() {return thumbnail;}

	private int cameraId;
	
	public void setCameraId(int cameraId) {this.cameraId=cameraId;} 
	public int getCameraId() {return this.cameraId;} 

	
	private LightModeSetup lightModeSetup; // setup at the time the image was taken 
	
	public void setLightModeSetup(LightModeSetup lms) {this.lightModeSetup = lms;}
	public LightModeSetup getLightModeSetup() {return this.lightModeSetup;}
	
}
