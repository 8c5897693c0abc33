/*
 * Holds one RGBA pixel buffer of w*h*4 bytes, for example 1,228,800 bytes for 640x480.
 */
package com.dravania.camera.memory;

public class BufferSet {

	
	private static int BYTES_PR_PIXEL= 4;  // RGBA
	
	private byte[] pixels;	
	
	public BufferSet (int w, int h) {
		pixels  = new byte[w*h*BYTES_PR_PIXEL];
	}
	
	public byte[] getPixels() {return this.pixels;}
	
}
