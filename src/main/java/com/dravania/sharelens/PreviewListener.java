/*
 * Callback that receives a preview bitmap and its rotation.
 */
package com.dravania.sharelens;

import android.graphics.Bitmap;

public interface PreviewListener {
	public void onPreview(Bitmap b, int rotation);
}
