/*
 * Preallocates a list of frame-sized byte arrays within heap limits and serves them by index.
 * putData copies into slot id, and getData returns that slot's array itself rather than a copy.
 * The copy-buffer and dynamic methods return null here.
 */
package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JavaArrays implements BAMInterface {

	List<byte[]> arraylist;

	@Override
	public void dropMemory() {
		this.arraylist.clear();
	}
	
	@Override
	public int initialize(int width, int height,int maxBuffers,boolean blackWhite, int memModifier, boolean highres) {
		boolean memOut = false;
		boolean memSafeOut = false;

		int bytesPrPixel = blackWhite ? 1 : 3;

		System.gc();

		if (memModifier == -100) maxBuffers = 1000;

		// The loop stops when remaining heap (max minus total) falls below needFreeNum frames or
		// below 10 MB. When memModifier is -100, the cap becomes 1000 buffers and the floor rises
		// to 20 MB.
		int needFreeNum = 10+memModifier;

		arraylist = new ArrayList<byte[]>();

		// A 1920x1080 colour frame takes 6,220,800 bytes, and black-and-white uses one byte per
		// pixel.
		int singleSize =  width*height*bytesPrPixel; 

		
		while (!memSafeOut  && !memOut && arraylist.size()<maxBuffers) {
			try {
				
				byte[] buffer = new byte[singleSize];
				arraylist.add(buffer);
				Log.i("instaburst","allocated picture");
				Log.i("instaburst","Memory tot:"+Runtime.getRuntime().totalMemory()+" free:"+ Runtime.getRuntime().freeMemory()+" max:"+ Runtime.getRuntime().maxMemory());
				long leftMem = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
				if (leftMem < (needFreeNum * singleSize) || leftMem < 10*1024*1024) memSafeOut = true; // at least 10 MB left
				if (memModifier == -100 && leftMem < 20*1024*1024) memSafeOut = true; // at least 20 MB left
			} catch (OutOfMemoryError e) {
				Log.i("instaburst","failed allocation - start release cycle");           
				memOut = true;
			}
		}

		if (memOut) {
			for (int i = 0;i<4;i++) {
				if (arraylist.size()>0)
					arraylist.remove(0);
			}
		}
		
		System.gc();

		return arraylist.size();
	}

	@Override
	public void putData(int id, byte[] data) {
		byte[] target = arraylist.get(id); 
		// Copies exactly the slot's length, so data must hold at least that many bytes or
		// arraycopy throws.
		System.arraycopy(data, 0, target, 0, target.length);
	}

	@Override
	public byte[] getData(int id, byte[] copy) {
		return arraylist.get(id); 	
	}

	@Override
	public int getSize() {return arraylist.size();}

	@Override
	public byte[] getCopyBuffer() {return null;}
	
	@Override
	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp) {
		return null;
	}

	@Override
	public byte[] getDynamic(Dynaloc d) {
		return null;
	}

}
