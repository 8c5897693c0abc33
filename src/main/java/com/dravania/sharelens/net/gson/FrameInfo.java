/*
 * Holds a frame's width, height, rotation and a long count as public fields.
 */
package com.dravania.sharelens.net.gson;

public class FrameInfo {
	public int w, h, rot;
	public long cnt;
	public FrameInfo(int w, int h, int rot, long cnt)
	{
		this.w=w;
		this.h=h;
		this.rot=rot;
		this.cnt=cnt;
	}
}
