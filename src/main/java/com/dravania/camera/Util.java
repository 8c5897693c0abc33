/*
 * Stateless static helpers for the camera code: each result depends only on the arguments, the
 * calling thread's stack or the camera's supported sizes, so calls need no setup or order.
 */
package com.dravania.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera helpers: caller tracing, NV21 thumbnail decoding and preview size choice.
 */
public class Util {

	/**
	 * The callers of the method that calls this, nearest first, up to depth frames, as
	 * "Class.method:line < Class.method:line < ...".
	 */
	public static String whoCalledMe(int depth) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		// 0 is getStackTrace, 1 is this method, 2 is the method asking; its callers start at 3.
		for (int i = 3; i < trace.length && i < 3 + depth; i++) {
			if (sb.length() > 0) sb.append(" < ");
			StackTraceElement el = trace[i];
			sb.append(el.getClassName()).append('.').append(el.getMethodName()).append(':').append(el.getLineNumber());
		}
		// Empty when depth is zero or less, or when the stack ends before index 3.
		return sb.toString();
	}

	/**
	 * Decodes an NV21 frame into ARGB_8888 pixels, taking every divider-th pixel in each
	 * direction. out is filled row-major as a (width/divider) x (height/divider) image. The
	 * output is not rotated; rotation and option are not used.
	 */
	public static void decodeYUVSmaller(int[] out, byte[] yuv, int width, int height, RotationManager.Rotation rotation, int divider, int option) {
		// divider must be at least 1, or the integer divisions below throw; out must hold at least
		// outWidth * outHeight ints. Example: 640x480 with divider 2 gives 320x240, so 76800 ints.
		int frameSize = width * height;
		int outWidth = width / divider;
		int outHeight = height / divider;
		int o = 0;
		for (int oy = 0; oy < outHeight; oy++) {
			int y = oy * divider;
			// NV21 stores interleaved V/U bytes after the width*height Y bytes, with one chroma
			// row of width bytes for each two pixel rows, so pixel row y uses chroma row y/2.
			int uvRow = frameSize + (y >> 1) * width;
			for (int ox = 0; ox < outWidth; ox++) {
				int x = ox * divider;
				int yy = (0xff & yuv[y * width + x]) - 16;
				if (yy < 0) yy = 0;
				// Each V/U pair serves two pixels, so the column is rounded down to even: x = 5
				// reads V at uvRow + 4 and U at uvRow + 5.
				int uvp = uvRow + (x & ~1);
				int v = (0xff & yuv[uvp]) - 128;
				int u = (0xff & yuv[uvp + 1]) - 128;

				int y1192 = 1192 * yy;
				int r = y1192 + 1634 * v;
				int g = y1192 - 833 * v - 400 * u;
				int b = y1192 + 2066 * u;

				// Clamping to 0..262143 keeps each channel within 18 bits, so dropping the low 10
				// bits below leaves 0..255.
				if (r < 0) r = 0; else if (r > 262143) r = 262143;
				if (g < 0) g = 0; else if (g > 262143) g = 262143;
				if (b < 0) b = 0; else if (b > 262143) b = 262143;

				// The shifts place bits 10..17 of r, g and b in the red, green and blue bytes,
				// with alpha fully opaque; for clamped r, (r << 6) & 0xff0000 equals (r >> 10) <<
				// 16.
				out[o++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/**
	 * The largest supported preview size (by area) within maxWidth x maxHeight, or the smallest
	 * supported size when none fits.
	 */
	public static Camera.Size getBestPreviewSize(int maxWidth, int maxHeight, Camera.Parameters params) {
		// Example: sizes 1920x1080, 1280x720 and 640x480 with a 1280x800 limit give 1280x720; with
		// a 320x240 limit none fits and 640x480, the smallest, is returned. An empty list returns
		// null, and on equal areas the size listed first wins because both comparisons are strict.
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size best = null;
		Camera.Size smallest = null;
		for (Camera.Size s : sizes) {
			int area = s.width * s.height;
			if (s.width <= maxWidth && s.height <= maxHeight) {
				if (best == null || area > best.width * best.height) best = s;
			}
			if (smallest == null || area < smallest.width * smallest.height) smallest = s;
		}
		return best != null ? best : smallest;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
