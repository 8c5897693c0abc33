/*
 * Wraps a single int, stored in the public field v.
 */
package com.dravania.sharelens.net.gson;

public class ZoomParams {
	public int v;
	public ZoomParams(int value)
	{
		v=value;
	}

}
