/*
 * setAspectRatio stores the ratio and asks for layout; onMeasure then trims the side that is too
 * long and hands every child EXACTLY specs, so a preview child always matches the frame's shape.
 */
package com.dravania.camera.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that keeps the width/height ratio set by setAspectRatio, shrinking one side to fit the
 * space it is given. Children are measured to exactly that size.
 */
public class PreviewFrameLayout extends FrameLayout {

	/**
	 * Width divided by height; zero or negative means no ratio is set.
	 */
	private double aspectRatio = 0;

	public PreviewFrameLayout(Context context) {
		super(context);
	}

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double ratio) {
		// Only a changed value requests layout, so repeated calls with the same ratio cost
		// nothing.
		if (aspectRatio != ratio) {
			aspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until a ratio is set, measure like a plain FrameLayout.
		if (aspectRatio <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Only the spec sizes are used; the modes are ignored, so an UNSPECIFIED spec counts with
		// whatever size it carries.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example at ratio 4/3: 1000x600 is too wide, so width becomes 600 * 4/3 + 0.5 rounded
		// down, 800; 600x1000 is too tall, so height becomes 600 / (4/3) + 0.5 = 450.5, rounded
		// down to 450.
		if (width > height * aspectRatio) {
			width = (int) (height * aspectRatio + 0.5);
		} else {
			height = (int) (width / aspectRatio + 0.5);
		}
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
		}
	}
}
