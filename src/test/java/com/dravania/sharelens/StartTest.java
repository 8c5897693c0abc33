/*
 * Checks start-up state in one pass. The application must be ShareLensApplication and no camera
 * may be open before the preview surface exists. The drawer must list its row headers in a fixed
 * order, and once the surface is up the camera must preview at 320 by 240.
 */
package com.dravania.sharelens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravania.sharelens.activities.MainActivity;
import com.dravania.sharelens.adapter.DrawerItem;
import com.dravania.sharelens.platform.ShareLensApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithDrawerAndCamera() {
        MainActivity activity = Device.create();
        assertTrue(activity.getApplication() instanceof ShareLensApplication);
        assertNull(activity.getPreviewControl().getCameraInstance());
        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each header is followed by '|'. A row whose header is null appends the text null,
            // which is why the expected string holds null as its fourth row.
            rows.append(((DrawerItem) drawer.getItem(i)).getHeader()).append('|');
        }
        assertEquals("ShareLens|My Lens|Your lens is not shared|null|Nearby Lenses|None nearby, None shared|"
                + "Preferences|Group Play Setup|Why Upgrade?|", rows.toString());

        Device.surfaceUp(activity);
        Camera camera = activity.getPreviewControl().getCameraInstance();
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
    }
}
