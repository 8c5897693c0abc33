/*
 * Overlay that draws a focus drawable inset 100 by 50 pixels while focus mode is on, an optional
 * bitmap stretched over the view, and a one-pass translucent white flash. activateFlash and
 * setFocusMode request a redraw; setEffectBitmap does not.
 */
package com.dravania.camera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class PreviewTopControl extends View {

	private Bitmap effectBitmap;
	private Drawable focusBitmap;
	private Paint paint;
	private boolean flash=false;
	private boolean focusMode=false;

	public PreviewTopControl(Context context, int resId) {
		super(context);
		this.focusBitmap=context.getResources().getDrawable(resId);
		this.paint=new Paint();
	}

	public void setEffectBitmap(Bitmap effectBitmap) {
		this.effectBitmap = effectBitmap;
	}

	public void activateFlash(){
		this.flash=true;
		this.invalidate();
	}

	public void setFocusMode(boolean focusOngoing){
		this.focusMode=focusOngoing;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (focusMode){
			// Example: a 600x400 view gives bounds (100, 50, 500, 350).
			focusBitmap.setBounds(100, 50, getWidth()-100, getHeight()-50);
			focusBitmap.draw(canvas);
		}

		if (flash){
			// White at alpha 0x66 of 0xFF. setBackgroundColor invalidates the view, so the change
			// shows on the next pass.
			this.setBackgroundColor(0x66FFFFFF);
		}else{
			this.setBackgroundColor(0x00000000);
		}
		if (effectBitmap!=null){
			canvas.drawBitmap(effectBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		}
		super.onDraw(canvas);

		// The flag is cleared after one pass, and the next pass sets the background back to
		// transparent.
		if (flash){
			flash=false;
			this.invalidate();
		}
		
	}

}
