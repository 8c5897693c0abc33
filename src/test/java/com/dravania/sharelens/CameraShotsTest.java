/*
 * Robolectric scenarios for taking pictures: button shots in each shooting mode for the lite and
 * full versions, tap-to-focus and pinch zoom, and shots that another node requests over the Chord
 * channel. Each test sets the full-version state and the shootmode and flashenabled preferences,
 * then starts MainActivity through Device. Device.frames feeds preview frames where a mode builds
 * its picture from them, and Device.idle runs the main looper. Results are read from the
 * DCIM/ShareLens folder, the shadow camera's parameters and the sound pool's played resources.
 */
package com.dravania.sharelens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.android.vending.billing.IabHelper;
import com.dravania.sharelens.activities.MainActivity;
import com.dravania.sharelens.billing.BillingFactory;
import com.dravania.sharelens.net.gson.ShotNotify;
import com.google.gson.Gson;
import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Shots, focus and zoom on this phone's own camera, and shots it takes for other nodes. */
@RunWith(RobolectricTestRunner.class)
public class CameraShotsTest {

    @After
    public void sellNothing() {
        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, false); // the store outlives a test
    }

    /**
     * Lite: the button plays the fast shutter and saves nothing until preview frames arrive; two
     * frames give one 320-pixel-wide JPEG with flash left at auto despite flashenabled, the path
     * stored as lastphotopath, a thumbnail and a media scan. Once the SKU is owned, after a pause
     * and resume the same button takes a better-shutter shot with no frames needed.
     */
    @Test
    public void liteShootsFastWithoutFlashUntilUpgraded() throws Exception {
        MainActivity a = start(false, "high", true);
        click(a);
        assertTrue(played(a, R.raw.fastshutter));
        assertFalse(played(a, R.raw.bettershutter));
        assertEquals(0, shots().length); // fast takes the next preview frame
        Device.frames(a, 2);
        File[] shots = shots();
        assertEquals(1, shots.length);
        assertEquals("auto", flash(a));
        assertEquals(320, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
        assertEquals(shots[0].getCanonicalPath(), prefs().getString("lastphotopath", null));
        assertNotNull(((ImageView) a.findViewById(R.id.progressThumb)).getDrawable());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));

        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, true);
        Device.controller.pause().resume();
        Device.idle(0);
        click(a);
        assertTrue(played(a, R.raw.bettershutter));
        assertEquals(2, shots().length);
    }

    /**
     * Full version: with the delay on, the shot waits 3 s and fires the flash in on mode; fast
     * mode holds the torch until its frame arrives, then turns it off; nine mode saves nine files
     * from ten frames, so 2 + 9 = 11.
     */
    @Test
    public void fullVersionShootsEachModeWithDelayAndFlash() {
        prefs().edit().putBoolean("delayenabled", true).commit();
        MainActivity a = start(true, "high", true);
        click(a);
        assertEquals(0, shots().length); // the delay counts down 3 s first
        Device.idle(3000);
        assertEquals(1, shots().length);
        assertEquals("on", flash(a));
        assertTrue(played(a, R.raw.bettershutter));

        prefs().edit().putString("shootmode", "fast").putBoolean("delayenabled", false).commit();
        click(a);
        assertEquals("torch", flash(a));
        assertTrue(played(a, R.raw.fastshutter));
        Device.frames(a, 1);
        assertEquals(2, shots().length);
        assertEquals("off", flash(a));

        prefs().edit().putString("shootmode", "nine").putBoolean("flashenabled", false).commit();
        click(a);
        Device.frames(a, 10);
        assertEquals(11, shots().length);
    }

    /**
     * A tap at 80,100 requests autofocus with the area UiController.translateFocus gives for that
     * point. Each pinch moves zoom by 20 steps, clamped to 0..25: spreading twice gives 0 to 20 to
     * 25, closing twice gives 25 to 5 to 0.
     */
    @Test
    public void tapFocusesAndPinchZooms() {
        MainActivity a = start(true, "high", false);
        Camera camera = a.getPreviewControl().getCameraInstance();
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setMaxNumFocusAreas(1);
        params.set("zoom-supported", "true");
        params.set("max-zoom", 25);
        touch(a, MotionEvent.ACTION_DOWN, 80, 100, 0);
        touch(a, MotionEvent.ACTION_UP, 80, 100, 0);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(app().getChordController().getUiController().translateFocus(80, 100, 0),
                camera.getParameters().getFocusAreas().get(0).rect);
        int[] zooms = new int[4];
        for (int i = 0; i < 4; i++) {
            // The first two pinches spread from 180 to 420, the last two close from 420 to 180.
            pinch(a, i < 2 ? 180 : 420, i < 2 ? 420 : 180);
            zooms[i] = camera.getParameters().getZoom();
        }
        assertEquals("[20, 25, 5, 0]", java.util.Arrays.toString(zooms));
    }

    /**
     * A peer joins the Chord channel and asks this node for shots; the pictures go to the peer as
     * files, not to the gallery, so shots() counts only the local button shot. A nine request
     * sends nine more files once ten frames arrive, and each nine request is answered with a
     * shotnotify message.
     */
    @Test
    public void remoteNodesGetTheirOwnShots() throws Exception {
        MainActivity a = start(true, "high", false);
        ChordController chord = app().getChordController();
        chord.startServer();
        Peer peer = new Peer();
        // The peer joins the channel from its onStarted callback, so that callback has to run
        // (Device.idle) before the peer can send.
        peer.manager.start(0, peer);
        Device.idle(0);
        // The app's node name is the peer's send target.
        String self = chord.cm.getName();
        peer.channel.sendData(self, "takePicture;{\"shotmode\":\"high\"}", new byte[0][0]);
        // The high shot is taken from the request alone, with no preview frames.
        peer.await(1);
        assertEquals(0, shots().length);
        click(a);
        assertEquals(1, shots().length);

        peer.channel.sendData(self, "takePicture;{\"shotmode\":\"nine\"}", new byte[0][0]);
        Device.idle(0);
        Device.frames(a, 10);
        // files counts from the start: 1 from the high shot plus 9.
        peer.await(10);
        peer.channel.sendData(self, "takePicture;{\"shotmode\":\"nine\"}", new byte[0][0]);
        Device.idle(0);
        assertEquals("{\"delay\":0,\"shots\":9}", peer.notes.get(0));
        ShotNotify note = new Gson().fromJson(peer.notes.get(1), ShotNotify.class);
        assertEquals(9, note.shots);
        assertTrue(note.delay >= 50); // the mean time between the nine frames, 50 ms or more apart
        assertEquals(1, shots().length);
        // Both Chord managers are stopped, so the next test starts off the network.
        peer.manager.stop();
        chord.stopServer();
    }

    /** Another phone on the same network and channel. */
    private static class Peer implements IChordManagerListener, IChordChannelListener {
        ChordManager manager = ChordManager.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication()));
        IChordChannel channel;
        List<String> notes = new ArrayList<String>();
        int files;

        Peer() {
            // Gives Chord a writable directory for the files it receives.
            manager.setTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        }

        /**
         * Waits up to about 2 s (200 rounds of 10 ms) for n files, running the main looper each
         * round, then requires exactly n, so extra files fail the test too.
         */
        void await(int n) throws InterruptedException {
            for (int i = 0; i < 200 && files < n; i++) {
                Thread.sleep(10); // the app sends files from its own threads
                Device.idle(0);
            }
            assertEquals(n, files);
        }

        public void onStarted(String node, int reason) {
            // The channel is joined only once the manager reports it has started; until then
            // channel is null.
            channel = manager.joinChannel(ChordListener.CHANNEL, this);
        }

        public void onDataReceived(String from, String ch, String type, byte[][] payload) {
            // 11 is the length of "shotnotify;", so only the JSON after the prefix is kept; other
            // message types are ignored.
            if (type.startsWith("shotnotify;")) notes.add(type.substring(11));
        }

        public void onFileReceived(String from, String ch, String name, String type, String id, long size, String path) {
            files++;
        }

        public void onStopped(int reason) {
        }

        public void onNetworkDisconnected() {
        }

        public void onNodeJoined(String node, String ch) {
        }

        public void onNodeLeft(String node, String ch) {
        }
    }

    /**
     * Ownership and preferences are set before Device.start, so MainActivity sees them while it is
     * created.
     */
    private static MainActivity start(boolean full, String mode, boolean flash) {
        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, full);
        prefs().edit().putString("shootmode", mode).putBoolean("flashenabled", flash).commit();
        return Device.start();
    }

    private static void click(MainActivity a) {
        a.findViewById(R.id.takePictureButton).performClick();
        // Idling runs what the click posted to the main looper.
        Device.idle(0);
    }

    private static File[] shots() {
        // Before the first shot the folder does not exist and lists as null, which becomes an
        // empty array.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ShareLens").listFiles();
        return files == null ? new File[0] : files;
    }

    private static boolean played(MainActivity a, int sound) {
        // The pool is reached by reflection through its field name, so renaming mSoundPool breaks
        // this helper.
        SoundPool pool = ReflectionHelpers.getField(a.getSoundManager(), "mSoundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    private static String flash(MainActivity a) {
        return a.getPreviewControl().getCameraInstance().getParameters().getFlashMode();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static com.dravania.sharelens.platform.ShareLensApplication app() {
        return (com.dravania.sharelens.platform.ShareLensApplication) RuntimeEnvironment.getApplication();
    }

    /** Sends one touch event; a spread > 0 puts two fingers that far apart, centred on x, y. */
    private static void touch(MainActivity a, int action, int x, int y, int spread) {
        // One pointer without a spread, two with one: index 0 sits spread / 2 above the centre and
        // index 1 the same distance below, so spread 180 at y 235 gives 145 and 325.
        int n = spread > 0 ? 2 : 1;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + (n == 1 ? 0 : i == 0 ? -spread / 2 : spread / 2);
        }
        long now = SystemClock.uptimeMillis();
        // All pointers share this event's action; for POINTER_DOWN and POINTER_UP the caller puts
        // the pointer index in the action bits.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // 20 ms of looper time passes after each event, so gesture timing moves on.
        Device.idle(20);
    }

    /** Two fingers from span `from` to `to`, first moving 40 px to pass the detector's slop. */
    private static void pinch(MainActivity a, int from, int to) {
        // Puts pointer index 1 into the action for the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger lands where touch will place pointer 0 for a span of from, 235 - from /
        // 2, so the gesture starts without a jump.
        touch(a, MotionEvent.ACTION_DOWN, 160, 235 - from / 2, 0);
        touch(a, MotionEvent.ACTION_POINTER_DOWN | second, 160, 235, from);
        // For 180 to 420 the span goes to 220 and then 420; for 420 to 180 it goes to 380 and then
        // 180.
        touch(a, MotionEvent.ACTION_MOVE, 160, 235, from + (to > from ? 40 : -40));
        touch(a, MotionEvent.ACTION_MOVE, 160, 235, to);
        touch(a, MotionEvent.ACTION_POINTER_UP | second, 160, 235, to);
        touch(a, MotionEvent.ACTION_UP, 160, 235 - to / 2, 0);
    }
}
