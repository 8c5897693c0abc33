/*
 * Static helpers for the camera screen and for photo output: turning the preview to match the
 * display, converting dp to pixels, reading and writing string preferences, and registering,
 * finding and opening saved JPEGs through the media store. addImageGallery, lookupImage and
 * showInGallery form a chain: a file is scanned in, its media id is looked up by path, and that id
 * (or -1) picks the URI the viewer gets. None of the helpers keep state; each call goes back to
 * the Context or ContentResolver it is given.
 */
package com.dravania.sharelens.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;

import java.io.File;

/**
 * App helpers: camera display orientation, dp conversion, preferences and the photo gallery.
 */
public class Util {

    /**
     * Turns the camera preview to match the display rotation. Does nothing without a camera.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        if (camera == null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Any rotation other than the four Surface constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor orientation 270 with the display at 0 gives (270 + 0) % 360 =
            // 270, then (360 - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // Adding 360 before the modulo keeps the result non-negative; back example:
            // orientation 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the scale from the 160 dpi baseline, so at 320 dpi 10 dp becomes 20
        // px; the result is not rounded.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Same store and same behaviour as SharelensPrefs.getValueAsString.
     */
    public static String getPrefsValue(Context context, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    public static void setPrefsValue(Context context, String key, String value) {
        // commit() writes before it returns, so the value can be read at once; its success flag is
        // dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * An interrupt ends the sleep early, and no exception reaches the caller.
     */
    public static void safeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Adds the JPEG file to the media store so galleries list it.
     */
    public static void addImageGallery(File file, Context ctx) {
        // The scan runs asynchronously with no completion callback, so a lookupImage made straight
        // after it can still return -1.
        MediaScannerConnection.scanFile(ctx, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
    }

    /**
     * The media store id of the image stored at path, or -1 if there is none.
     */
    public static long lookupImage(ContentResolver cr, String path) {
        // DATA is compared to path as an exact string, so another spelling of the same file,
        // relative or not canonical, finds nothing.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) return -1;
        try {
            // Only the first returned row is read; when the path matches more than one row, that
            // row's id wins.
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } finally {
            // close runs on every path, including both returns above.
            cursor.close();
        }
    }

    /**
     * Opens the photo in a viewer: by media store id, or by file when photoId is negative.
     * view and thumb are not used.
     */
    public static void showInGallery(Activity activity, String path, long photoId, View view, Bitmap thumb) {
        Uri uri;
        // Zero counts as a media id; only negative values, such as lookupImage's -1, fall back to
        // the file URI.
        if (photoId < 0) {
            uri = Uri.fromFile(new File(path));
        } else {
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/jpeg");
        // As with any startActivity call, this throws ActivityNotFoundException when no app
        // handles ACTION_VIEW for image/jpeg.
        activity.startActivity(intent);
    }
}
