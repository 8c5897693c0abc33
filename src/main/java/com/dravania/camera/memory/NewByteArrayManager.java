/*
 * Sizes a store through BAMInterface and creates one ByteArray handle per slot in a LIFO free
 * pool. It also keeps a FIFO queue of preshot frames recorded before a capture.
 * getNextPreshotBuffer recycles the oldest preshot once the queue is full and otherwise draws from
 * the pool. allocateArrays must run before the pool methods, because it creates the stack.
 */
package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NewByteArrayManager {

	private Stack<ByteArray> byteArrays;
	
	/**
	 * Collects thumbnail references oldest first, then drops the newest and the oldest, so a queue
	 * of two or fewer yields an empty list.
	 */
	public List<int[]> getPreshotThumbs() {
		List<int[]> result = new ArrayList<int[]>(); 
		
		synchronized (this.preshotQueue) {
			Iterator<ByteArray> it = this.preshotQueue.iterator();
			while (it.hasNext()) {
				result.add(it.next().getThumbnailPixels()); 
			}
		}
		
		// remove the first and last
		if (result.size()>=1) { 
			result.remove(result.size()-1);
		}
		if (result.size()>=1) result.remove(0);
		
		return result;
		
	}
	
	public class PreshotStats {
		public long shots = 0;
		public long milliseconds = 0; 
	}
	
	public PreshotStats getPreshotStats() {
		PreshotStats r = new PreshotStats();
		
		synchronized (this.preshotQueue) {
			// With one frame or none, both fields stay 0. Otherwise milliseconds is the newest
			// minus the oldest timestamp: 1000 and 1400 give 400.
			if (this.preshotQueue.size()>1) {
				
				long maxtime = Long.MIN_VALUE;
				long mintime = Long.MAX_VALUE;
				
				r.shots = this.preshotQueue.size();
				
				for (ByteArray ba : this.preshotQueue) {
					if (maxtime < ba.getTimestamp()) maxtime = ba.getTimestamp();  
					if (mintime > ba.getTimestamp()) mintime = ba.getTimestamp();
				}
				
				r.milliseconds = maxtime-mintime; 
					
			}
		}
		return r; 
	}
	
	/**
	 * Empties only the handle pool, leaving queued preshots in place. Store memory is dropped in
	 * deallocateArrays.
	 */
	public void releaseArrays() {



		Log.i("insta","releasing "+this.byteArrays.size()+" byte arrays");
		synchronized (this.byteArrays) {
			for (ByteArray arr : byteArrays) {
				arr.release();
			}
			this.byteArrays.clear();
		}
	}
	private int maxSize = 0;
	private Queue<ByteArray> preshotQueue;
	private BAMInterface bami;
	
	public NewByteArrayManager(BAMInterface bami) {
		this.bami = bami;
		
		// Unbounded, so it holds whatever preshot queue size the pool allows.
		preshotQueue = new LinkedBlockingQueue<ByteArray>();
	}
	
	public void allocateArrays(int width, int height, boolean blackWhite, boolean highRes,int memModifier) {

		// The array count is 100,000,000 divided by the pixel count, capped at 100. So 1920x1080
		// gives 48, while 640x480 gives 325 and is capped to 100.
		long memsize = 100000000;
		
		// max 100 
		long arrays = memsize/(width*height);
		
		if (arrays>100) arrays = 100;
		
		bami.initialize(width, height, (int)arrays, blackWhite, memModifier, highRes);
				
		// The store may grant fewer slots than requested, so the pool is sized from getSize, and
		// handle id i maps to slot i.
		maxSize = this.bami.getSize();

		byteArrays = new Stack<ByteArray>();
		
		thumbw = (width/THUMB_DIV); 
		thumbh = (height/THUMB_DIV); 		
			
		int thumbsize = thumbw*thumbh;
		for (int i = 0; i<maxSize;i++) {
			this.byteArrays.push(new ByteArray(i, this.bami, thumbsize));
		}
	
	}

	
	public void deallocateArrays() {
		bami.dropMemory();
		releaseArrays();
	}

	 
	private int thumbw;
	private int thumbh;
	static final int THUMB_DIV = 8;
	
	public int getThumbWidth() {return thumbw;}
	public int getThumbHeight() {return thumbh;}
	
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
	
	private ByteArray getOldestPreshot() {
		synchronized (preshotQueue) {
			return this.preshotQueue.poll();
		} 
	}
	
	public void addRecordedPreshot(ByteArray b) {

		synchronized (preshotQueue) { 
			this.preshotQueue.offer(b);
		}
	}
	
	public void cancelPreshotBuffers() {
		synchronized (preshotQueue) { 
			for (ByteArray arr: preshotQueue) {
				returnBuffer(arr);
			}
			preshotQueue.clear();
		}
	}

	private int preshotQueueSize;
	public void setPreshotQueueSize(int sz) {
		this.preshotQueueSize = sz;
		
		// Clamps the target to the pool size, then trims the queue from its oldest end, returning
		// trimmed frames to the free pool.
		if (this.preshotQueueSize > this.getMax()) this.preshotQueueSize = this.getMax();
		
		synchronized (preshotQueue) {
			while (this.preshotQueue.size()>this.preshotQueueSize) {
				this.returnBuffer(this.getOldestPreshot());
			}	
		}
		
	}
	
	
	public int getPreshotQueueSize() {return this.preshotQueueSize;}
	
	public ByteArray getNextPreshotBuffer() {
		ByteArray res; 
		
		synchronized (this.preshotQueue) {
			// A full queue recycles its oldest frame for the new shot instead of drawing from the
			// pool.
			if (this.preshotQueue.size()>=this.preshotQueueSize) { 
				return this.getOldestPreshot();
			}
		}

		// queue not full yet - take a free buffer if there is one
		res = this.getFreeBuffer();
		
		// With no free buffer the oldest preshot is reused, and if the queue is also empty the
		// result is null.
		if (res==null) res = this.getOldestPreshot();
		
		return res; 
	}
	
	
	public int getMax() {return this.maxSize;}
	public int getCurrentSize() {return this.byteArrays.size();}

	public boolean hasFreeBuffer() {
		synchronized (this.byteArrays) {

			return !this.byteArrays.isEmpty();
		}
	}

	
	public int  movePreRecordsToWriteQueue(BlockingQueue<Object> writeQueue) {
		synchronized (preshotQueue) {

			
			int result = 0; 
			while (true) {
				// Drains the whole queue in FIFO order and returns how many frames were handed to
				// writeQueue.
				ByteArray ar = this.preshotQueue.poll();
				if (ar == null ) break; // nothing in the queue 
				
				result++;
				writeQueue.offer(ar); 
			}
			
			return result; 
		}
	}

	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp) {
		return bami.putDynamic( jpgBytes,  burstId,  timestamp) ;
	}
	public byte[] getDynamic(Dynaloc d) {
		return this.bami.getDynamic(d);
	}
	
	
}
