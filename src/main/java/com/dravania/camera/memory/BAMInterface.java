/*
 * Frames are kept by integer slot id; JPEG bytes are stored with a burst id and timestamp and
 * fetched through the Dynaloc putDynamic returns.
 */
package com.dravania.camera.memory;

/**
 * Fixed-slot frame store behind NewByteArrayManager.
 */
public interface BAMInterface {

	int initialize(int width, int height, int maxBuffers, boolean blackWhite, int memModifier, boolean highRes);

	void dropMemory();

	void putData(int id, byte[] data);

	byte[] getData(int id, byte[] copyBuffer);

	int getSize();

	byte[] getCopyBuffer();

	Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp);

	byte[] getDynamic(Dynaloc d);
}
