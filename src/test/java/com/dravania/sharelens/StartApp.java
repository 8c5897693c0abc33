/*
 * Runs the app once under Robolectric and writes two screenshots. The drawer capture depends on
 * these steps running in order: open the drawer through the menu call, then call Device.draw, then
 * deliver three more frames.
 */
package com.dravania.sharelens;

import com.dravania.sharelens.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric from its manifest (ShareLensApplication, then MainActivity), lets
 * the camera deliver a few frames and saves the main screen, closed and with the drawer open, as
 * target/main.png and target/drawer.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Device.start();
        Device.frames(activity, 5);
        Device.screenshot(activity, "target/main.png");
        activity.onCreateOptionsMenu(null); // the menu key opens the drawer
        Device.draw(activity);
        Device.frames(activity, 3);
        Device.screenshot(activity, "target/drawer.png");
    }
}
