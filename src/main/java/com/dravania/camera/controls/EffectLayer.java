/*
 * Stretches an optional bitmap over the whole view on each draw and draws nothing while it is
 * null; setting the bitmap does not request a redraw, so the caller must invalidate the view.
 */
package com.dravania.camera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class EffectLayer extends View {

	private Bitmap effectBitmap;
	private Paint paint=new Paint();

	public EffectLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEffectBitmap(Bitmap effectBitmap) {
		this.effectBitmap = effectBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (effectBitmap!=null){
			// The null source rect takes the whole bitmap, and the destination rect, rebuilt on
			// every draw, scales it to the current view size.
			canvas.drawBitmap(effectBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		}
		super.onDraw(canvas);
	}

}
