/*
 * Record of JPEG bytes together with the burst id and timestamp they belong to. The constructor
 * takes burstId before the timestamp.
 */
package com.dravania.camera.memory;

public class Dynaloc {

	private byte[] jpgBytes;
	private long timestamp;
	private long burstId; 
	
	public Dynaloc(byte[] jpgBytes, long burstId, long timeStamp) {
		this.jpgBytes = jpgBytes;
		this.timestamp = timeStamp;
		this.burstId = burstId; 
	}
	
	public byte[] getBytes() {return this.jpgBytes;}
	public long getTimestamp() {return this.timestamp;}
	public long getBurstId() {return this.burstId;}
}
