/*
 * Copies a Rect's left, top, right and bottom edges into four public int fields.
 */
package com.dravania.sharelens.net.gson;

import android.graphics.Rect;

public class FocusParams {
	public int x1, y1, x2, y2;
	public FocusParams(Rect r){
		x1=r.left;
		y1=r.top;
		x2=r.right;
		y2= r.bottom;
	}
}
