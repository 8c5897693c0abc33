/*
 * Keeps a lock-guarded pool of equally sized RGBA BufferSets, all allocated up front in the
 * constructor, which callers take with getFreeBufferSet and hand back with returnBufferSet. It
 * also derives preshot thumbnail sizes from the frame size and cycles a preshot index through
 * 0..NUM_PRESHOT_BUF-1.
 */
package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BufferManager { 
	
	public static final int PRESHOT_THUMB_DIV = 8; 
	public static final int NUM_PRESHOT_BUF = 100; 
	
	Lock bufferLock = new ReentrantLock(); // lock release from multiple threads or wait for lock 
	
	
	
	private int thumbw;
	private int thumbh;
	
	public int getThumbWidth() {return thumbw;}
	public int getThumbHeight() {return thumbh;}
	
	int preshotThumbIndex = 0; 

	public int getNextPreshotIndex() {
		// The index is advanced before it is returned, so the first call yields 1, and after 99 it
		// wraps to 0.
		preshotThumbIndex = (preshotThumbIndex+1) % NUM_PRESHOT_BUF; 
		return preshotThumbIndex;
	}
	
	public int getCurrentPreshotIndex() {
		return preshotThumbIndex; 
	}

	private List<BufferSet> freeBufferSets = new ArrayList<BufferSet>();
	
	public List<BufferSet> getBuffers() {
		return freeBufferSets;
	}
	
	public BufferManager(int numberOfBufferSets, int w, int h) {
		for (int i = 0; i<numberOfBufferSets; i++)  {
			Log.i("insta","Allocation of bufferset "+i);
			freeBufferSets.add(new BufferSet(w,h));
		}
		
		// Integer division, so 1920x1080 frames give 240x135 thumbnails.
		thumbw = w/PRESHOT_THUMB_DIV; 
		thumbh = h/PRESHOT_THUMB_DIV; 
	}
	
	public BufferSet getFreeBufferSet() {
		bufferLock.lock();
		
		try {
			if (freeBufferSets.size()==0) return null; 
				
			return freeBufferSets.remove(0); 
		} finally {bufferLock.unlock();}
	}
	
	public void  returnBufferSet(BufferSet b) {
		bufferLock.lock();
		
		try {
			freeBufferSets.add(b); 	
		} finally {bufferLock.unlock();}
	}

}
