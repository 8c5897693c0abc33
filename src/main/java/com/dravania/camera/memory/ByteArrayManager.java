/*
 * Fills a JavaArrays list with frame-sized byte arrays until a buffer cap, a free-heap floor or an
 * OutOfMemoryError stops it. Each slot is wrapped in a ByteArray whose id is its list index. Those
 * handles are what getFreeBuffer pops and returnBuffer pushes, and releaseArrays clears both the
 * handles and the store.
 */
package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Pool of ByteArrays, taken and returned in LIFO order under the stack's monitor. Their frames
 * live in one JavaArrays store.
 */
public class ByteArrayManager {

	Stack<ByteArray> byteArrays;
	JavaArrays bami = new JavaArrays();
	
	public void releaseArrays() {



		Log.i("insta","releasing "+this.byteArrays.size()+" byte arrays");
		synchronized (this.byteArrays) {
			for (ByteArray arr : byteArrays) {
				arr.release();
			}
			this.byteArrays.clear();
			bami.dropMemory();
		}
	}
	int maxSize = 0; 
	
	public int allocateArrays(int width, int height, boolean blackWhite, boolean highRes,int memModifier) {
		boolean memOut = false;
		boolean memSafeOut = false;

		int bytesPrPixel = blackWhite ? 1 : 3;
		
		System.gc();

		int maxBuffers = blackWhite ? 50 : 20;
		if (memModifier == -100) maxBuffers = 1000;

		// With memModifier 0 the loop stops once remaining heap is under 10 frames. For 640x480
		// colour (921,600 bytes each) that is 9,216,000 bytes, so the separate 10 MB floor is
		// reached first.
		int needFreeNum = 10+memModifier;
		byteArrays = new Stack<ByteArray>();
		bami.arraylist = new ArrayList<byte[]>();

		int singleSize =  width*height*bytesPrPixel; 
		
		while (!memSafeOut  && !memOut && byteArrays.size()<maxBuffers) {
			try {
				int thumbsize = width/NewByteArrayManager.THUMB_DIV*(height/NewByteArrayManager.THUMB_DIV);
				bami.arraylist.add(new byte[singleSize]);
				// The handle id is the stack size before the push, which equals the index of the
				// array just appended to the store.
				ByteArray arr = new ByteArray(byteArrays.size(), bami,thumbsize);
				this.byteArrays.add(arr);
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

		// After an OutOfMemoryError, up to four handles are dropped to give the heap some room
		// back.
		if (memOut) {
			for (int i = 0;i<4;i++) {
				if (byteArrays.size()>0) {
					byteArrays.remove(0);
					bami.arraylist.set(i, null); // the frame of handle id i
				}
			}
		}
		// maxSize records the pool size right after allocation, and getStats reports the current
		// free count against it.
		maxSize = this.byteArrays.size();
		
		System.gc();

		return this.byteArrays.size();
	}


	public ByteArray getFreeBuffer() {
		synchronized (this.byteArrays) {

			return this.byteArrays.isEmpty() ? null : byteArrays.pop();
		}
	}
	
	public String getStats() {
		return (byteArrays.size()+"/"+maxSize); 
	}
	
	public void returnBuffer(ByteArray arr) {
		synchronized (this.byteArrays) {

			this.byteArrays.push(arr);
		}
	}
	
	public int getMax() {return this.maxSize;}
	public int getCurrentSize() {return this.byteArrays.size();}

	public boolean hasFreeBuffer() {
		synchronized (this.byteArrays) {

			return !this.byteArrays.isEmpty();
		}
	}
}
