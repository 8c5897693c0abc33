/*
 * Single-method listener that hands each decoded frame, together with the rotation that came with
 * it, to the caller's code.
 */
package com.dravania.sharelens.util;

import android.graphics.Bitmap;

/**
 * Receives each decoded frame of the lens being viewed, with its rotation.
 */
public interface ReceivedFrameCallback {

    void frameReceived(Bitmap frame, int rotation);
}
