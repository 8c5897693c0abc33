/*
 * Stores caller-supplied arrays by reference in a fixed-size slot table: putData keeps the given
 * array in slot id, and getData returns it, ignoring the copy buffer. initialize allocates no
 * frame memory and reports maxBuffers slots.
 */
package com.dravania.camera.memory;

public class DirectBuffersArrays implements BAMInterface {

	byte[][] arrs; 
	int sz = 0; 
	
	@Override
	public int initialize(int width, int height, int maxBuffers,
			boolean blackWhite, int memModifier, boolean highRes) {
		arrs = new byte[maxBuffers][];
		sz = maxBuffers; 
		return maxBuffers;		
	}

	@Override
	public void dropMemory() {
	}

	@Override
	public void putData(int id, byte[] data) {
		arrs[id] = data; 
	}

	@Override
	public byte[] getData(int id, byte[] copyBuffer) {
		return arrs[id]; 
	}

	@Override
	public int getSize() {
		return sz; 
	}

	@Override
	public byte[] getCopyBuffer() {
		return null;
	}

	@Override
	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp) {
		return null;
	}

	@Override
	public byte[] getDynamic(Dynaloc d) {
		return null;
	}

	
	
}
