package com.dravania.sharelens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.dravania.sharelens.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithDrawerAndCamera() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.getPreviewControl()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        Camera camera = a.getPreviewControl().getCameraInstance();
        assertNotNull(camera);
        System.out.println("preview " + camera.getParameters().getPreviewSize().width);
    }
}
