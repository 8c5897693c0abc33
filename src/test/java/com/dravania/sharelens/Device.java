/*
 * Plays the device's part for Robolectric tests: it builds MainActivity, fires the preview surface
 * callbacks, pushes preview frames through the shadow camera, advances the main looper clock, and
 * renders the window to a bitmap or PNG. Calls must come in order: create (or start) first,
 * because surfaceUp, frames and the tests read the activity and the static controller it leaves
 * behind. JpegYuvImage is a shadow that gives YuvImage.compressToJpeg a working encoder.
 */
package com.dravania.sharelens;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.dravania.sharelens.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.time.Duration;

/**
 * Does the device's part in tests: starts the app from MainActivity, brings up the preview
 * surface (the camera opens on it) and delivers preview frames.
 */
public class Device {

    /**
     * The controller from the most recent create; tests drive pause, resume and restart through
     * it, and the next create uses it to take the previous app off the Chord network.
     */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        MainActivity activity = create();
        surfaceUp(activity);
        return activity;
    }

    /** Starts the app on a phone with a back camera, up to MainActivity's resume. */
    public static MainActivity create() {
        if (controller != null) { // an earlier test's app would stay on the Chord network
            com.samsung.chord.ChordManager.getInstance(controller.get().getApplication()).stop();
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back and is mounted at 90 degrees, which
        // Util.setCameraDisplayOrientation turns into 0 when the display is at rotation 90.
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public static void surfaceUp(MainActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.getPreviewControl()).getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told the surface exists; nothing calls
        // surfaceChanged.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle(0);
    }

    /** Delivers n NV21 preview frames of the camera's preview size, 40 ms apart. */
    public static void frames(MainActivity activity, int n) {
        Camera camera = activity.getPreviewControl().getCameraInstance();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < n; i++) {
            // NV21 is full-size luma followed by quarter-size interleaved chroma, width * height *
            // 3 / 2 bytes; 320 by 240 gives 115200.
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            // Each frame gets its own fill value (60, 70, 80 and so on), so frames differ; the
            // byte cast wraps values above 127 to negative.
            java.util.Arrays.fill(nv21, (byte) (60 + i * 10));
            shadowOf(camera).invokePreviewCallback(nv21);
            try {
                Thread.sleep(50); // MainActivity hands each frame on to its worker thread
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Then 40 ms of looper time runs, for work posted with a delay.
            idle(40);
        }
    }

    /**
     * Draws the window 40 times, 16 ms apart, as the screen would: DrawerLayout moves its slide
     * on each draw. Returns the last picture.
     */
    public static Bitmap draw(android.app.Activity activity) {
        android.view.View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor's laid-out size; a decor with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            // A new Canvas each round on the same bitmap, so each draw paints over the one before.
            decor.draw(new android.graphics.Canvas(bitmap));
            idle(16);
        }
        return bitmap;
    }

    /** Saves what the activity's window shows as a PNG (needs GraphicsMode NATIVE). */
    public static void screenshot(android.app.Activity activity, String file) throws java.io.IOException {
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time; 0 runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's JPEG encoder for preview frames, which Robolectric lacks. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Decodes the whole YUV buffer into a full-size ARGB array and ignores rect, then
            // encodes with Bitmap's JPEG encoder at the requested quality; the return value is
            // what Bitmap.compress reports.
            int[] argb = new int[real.getWidth() * real.getHeight()];
            com.dravania.camera.Util.decodeYUVSmaller(argb, real.getYuvData(), real.getWidth(), real.getHeight(), null, 1, 1);
            Bitmap bitmap = Bitmap.createBitmap(argb, real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
