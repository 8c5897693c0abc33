/*
 * An ImageView that shows preview frames: init passes this view to the provider's installListener
 * with the given key, and each onPreview call replaces the displayed bitmap, ignoring the rotation
 * argument.
 */
package com.dravania.sharelens.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravania.sharelens.PreviewListener;
import com.dravania.sharelens.PreviewProvider;

public class ViewfinderImageView extends ImageView implements PreviewListener
{

	public ViewfinderImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void init(PreviewProvider pp, String listenFor)
	{
		pp.installListener(this,listenFor);
	}


	@Override
	public void onPreview(Bitmap b, int rot)
	{
		this.setImageBitmap(b);
	}


	
}
