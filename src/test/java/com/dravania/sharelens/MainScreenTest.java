/*
 * Drives the real MainActivity under Robolectric and checks what the user sees after clicks,
 * network events and simulated time: the popup layer, the drawer texts and the lens options. Each
 * test starts the activity through Device, acts through views or the ChordController, and moves
 * time forward with Device.idle. It reads the results through the helpers at the end: popups gives
 * the popup container, title gives the top popup's heading, item gives a drawer row and prefs
 * gives the stored settings. setUp and tearDown reset the preference, billing and channel state
 * that would otherwise carry into the next test.
 */
package com.dravania.sharelens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.dravania.sharelens.activities.MainActivity;
import com.dravania.sharelens.activities.SetupShareActivity;
import com.dravania.sharelens.adapter.DrawerItem;
import com.dravania.sharelens.billing.BillingFactory;
import com.dravania.sharelens.core.SoundManager;
import com.dravania.sharelens.platform.ShareLensApplication;
import com.dravania.sharelens.util.SharelensPrefs;
import com.samsung.chord.ChordManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.ByteArrayOutputStream;

/**
 * The main screen's popups, drawer texts, lens options, delayed shot and focus indicator. Nearby
 * lenses in the drawer and the remote view are NearbyLensesTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * This is a field rather than a local so that tearDown can take it off the Chord channel after
     * any test that joined it.
     */
    private ShareLensApplication peerApp = new ShareLensApplication(); // another phone nearby

    @Before
    public void setUp() {
        // This is stored before Device.start so that the first screen reads it, and every popup
        // title asserted below assumes it is set.
        prefs().edit().putBoolean("hidestarthelp", true).commit();
    }

    @After
    public void tearDown() {
        // The owned flag is set by the paid-purchase and delayed-shot tests. It is cleared here so
        // that no later test starts as a paid user.
        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, false);
        // Both applications leave the channel, so no node that joined in one test is still seen by
        // the next.
        leave(RuntimeEnvironment.getApplication());
        leave(peerApp);
    }

    @Test
    public void popupsKeepPriorityAndClose() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        MainActivity a = Device.start();
        ChordController chord = ((ShareLensApplication) a.getApplication()).getChordController();
        chord.setCurrentServer(""); // "My lens" (1)
        // Ten seconds pass and the notice neither closes nor gives way to the later requests, so
        // it has no timeout.
        Device.idle(10000);
        assertEquals("WIFI is disconnected. Setup is required.", title(a)); // neither it nor the not-shared notice (5) replaced it; -1 keeps it
        Device.screenshot(a, "target/popup.png");
        // Clicking the notice closes it and also opens the system Wi-Fi settings, which the action
        // of the started intent confirms.
        popups(a).getChildAt(0).performClick();
        Device.idle(0);
        assertNull(title(a));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        chord.setCurrentServer("");
        Device.idle(1000);
        // Back opens the exit prompt, which replaces the "My lens" popup raised one second
        // earlier.
        a.onBackPressed();
        Device.idle(1000); // the replaced popup's close leaves the exit prompt
        // The prompt appeared at the back press. After 1000 + 999 ms it is still up, and the new
        // "My lens" request has not displaced it. At exactly 2000 ms it closes.
        chord.setCurrentServer("");
        Device.idle(999);
        assertEquals("Exit Sharelens?", title(a));
        Device.idle(1);
        assertNull(title(a));
        // Once the prompt is gone, the same request shows "My lens" at once, without any idling.
        chord.setCurrentServer("");
        assertEquals("My lens", title(a));
        popups(a).getChildAt(0).performClick();
        Device.idle(0);
        assertNull(title(a));
    }

    @Test
    public void sharingShowsPopupsAndDrawerText() {
        MainActivity a = Device.start();
        // A fresh launch with no shared lens opens with the not-shared notice.
        assertEquals("Your lens is not shared", title(a));
        popups(a).getChildAt(0).performClick();
        Device.idle(0);
        assertNull(title(a));
        // Clicking the notice starts SetupShareActivity. The test builds that activity from the
        // captured intent, so it runs with exactly what the click sent.
        Intent setup = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupShareActivity.class.getName(), setup.getComponent().getClassName());
        SetupShareActivity s = Robolectric.buildActivity(SetupShareActivity.class, setup).setup().get();
        ((EditText) s.findViewById(R.id.nametext)).setText("Anna");
        // Sharing under a name raises the well-done popup on the main activity and updates drawer
        // row 2 at once. The popup is gone 5000 ms later.
        s.findViewById(R.id.shareButton).performClick();
        ViewGroup welldone = (ViewGroup) popups(a).getChildAt(0);
        assertEquals("Well done! Your lens is shared.", ((TextView) welldone.getChildAt(0)).getText().toString());
        assertEquals("Your lens is shared", item(a, 2).getHeader());
        Device.idle(5000);
        assertEquals(0, popups(a).getChildCount());

        ChordController chord = ((ShareLensApplication) a.getApplication()).getChordController();
        assertTrue(chord.isServer());
        // getView builds row 3's view from the inflater. Clicking its share button turns the
        // server off, and row 2's header reverts.
        item(a, 3).getView(a.getLayoutInflater()).findViewById(R.id.shareButton).performClick();
        assertFalse(chord.isServer());
        assertEquals("Your lens is not shared", item(a, 2).getHeader());
    }

    @Test
    public void upgradeThanksOnlyAPaidPurchase() {
        // A START_DATE of 1 makes the upgrade button show, as the next assert checks.
        SharelensPrefs.setValueAsLong(RuntimeEnvironment.getApplication(), SharelensPrefs.START_DATE, 1);
        MainActivity a = Device.start();
        View upgrade = a.findViewById(R.id.upgradenowmain);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // The first round only opens and dismisses the upgrade popup, which must leave the popup
        // layer empty.
        upgrade.performClick();
        popups(a).findViewById(R.id.dismissButton).performClick();
        Device.idle(0);
        assertEquals(0, popups(a).getChildCount());
        // The purchase runs twice, first unpaid (paid 0) and then paid (paid 1). Each time the
        // upgrade-now button closes the popup and starts a purchase for a result with request code
        // 42. An OK result raises "Thank you!" only when IabHelper reports the SKU owned, so
        // RESULT_OK alone earns no thanks.
        for (int paid = 0; paid < 2; paid++) {
            IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, paid == 1);
            upgrade.performClick();
            popups(a).findViewById(R.id.upgradenow).performClick();
            Device.idle(0);
            assertEquals(0, popups(a).getChildCount());
            ShadowActivity.IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(42, purchase.requestCode);
            shadowOf(a).receiveResult(purchase.intent, Activity.RESULT_OK, null);
            assertEquals(paid == 1 ? "Thank you!" : null, title(a));
        }
    }

    @Test
    public void sharedNearbyLensIsAnnounced() {
        MainActivity a = Device.start();
        // A ChordController on peerApp joins as a second node. Naming it and turning its server ON
        // makes the app announce it in a popup that shows the node's name.
        ChordController peer = new ChordController(peerApp, null);
        peer.startConnection(0);
        peer.setServerName("Anna");
        Device.idle(0);
        peer.setServerState(ServerState.ON);
        Device.idle(0);
        assertEquals("Anna", ((TextView) popups(a).findViewById(R.id.nodetext)).getText().toString());
        // A 4×3 JPEG goes to the app's own node name as a thumb message with a rot:0 header, and
        // it lands in the announcement popup.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        peer.ch.sendData(ChordManager.getInstance(a.getApplication()).getName(), "thumb;{rot:0}", new byte[][] { jpeg.toByteArray() });
        // The popup is still shown after 2999 ms and gone one millisecond later, so the
        // announcement lasts 3000 ms.
        Device.idle(2999);
        ImageView thumb = (ImageView) popups(a).findViewById(R.id.popupThumb);
        assertEquals(3, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth()); // turned upright
        Device.idle(1);
        assertEquals(0, popups(a).getChildCount());
    }

    @Test
    public void lensOptionsStorePreferencesAndGlyph() {
        MainActivity a = Device.start();
        // The mode button's glyph follows the chosen shoot mode: a camera by default, tiles for
        // radio button 3 and a rabbit for radio button 2.
        ImageButton mode = (ImageButton) a.findViewById(R.id.modebutton);
        assertEquals(R.drawable.ic_action_camera, shadowOf(mode.getDrawable()).getCreatedFromResId());
        mode.performClick();
        popups(a).findViewById(R.id.radioButton3).performClick();
        // The glyph changes as soon as the option is selected, before the popup is dismissed.
        assertEquals(R.drawable.ic_action_tiles_small, shadowOf(mode.getDrawable()).getCreatedFromResId());
        popups(a).findViewById(R.id.radioButton2).performClick();
        popups(a).findViewById(R.id.flashswitch).performClick();
        popups(a).findViewById(R.id.delayswitch).performClick();
        popups(a).findViewById(R.id.soundswitch).performClick();
        popups(a).findViewById(R.id.dismissButton).performClick();
        Device.idle(0);
        assertEquals(0, popups(a).getChildCount());
        assertEquals(R.drawable.ic_rabbit, shadowOf(mode.getDrawable()).getCreatedFromResId());
        // Radio button 2 stores "fast", and flash and delay are stored as true. getBoolean for
        // sound defaults to true, so only a stored false passes.
        SharedPreferences p = prefs();
        assertEquals("fast", p.getString("shootmode", null));
        assertTrue(p.getBoolean("flashenabled", false) && p.getBoolean("delayenabled", false));
        assertFalse(p.getBoolean("soundenabled", true));
        // Reopening the popup restores each control from the stored values.
        mode.performClick();
        int[] ids = { R.id.radioButton2, R.id.flashswitch, R.id.delayswitch };
        for (int id : ids) {
            assertTrue(((CompoundButton) popups(a).findViewById(id)).isChecked());
        }
        assertFalse(((CompoundButton) popups(a).findViewById(R.id.soundswitch)).isChecked());
    }

    @Test
    public void delayedShotRunsAfterCountdown() throws Exception {
        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, true); // full version: high mode shot
        prefs().edit().putBoolean("delayenabled", true).commit();
        MainActivity a = Device.start();
        // mSoundPool is private in SoundManager, so the test reads it by reflection to get a
        // ShadowSoundPool that records every playback.
        java.lang.reflect.Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(a.getSoundManager()));
        a.findViewById(R.id.takePictureButton).performClick();
        // Two seconds after the shutter press the countdown reads 1 and three beeps have played,
        // but no shutter sound yet. One more second plays the shutter and closes the countdown
        // popup.
        Device.idle(2000);
        assertEquals("1", ((TextView) popups(a).findViewById(R.id.numbertext)).getText().toString());
        assertEquals(3, sounds.getResourcePlaybacks(R.raw.beep).size());
        assertFalse(sounds.wasResourcePlayed(R.raw.bettershutter));
        Device.idle(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.bettershutter));
        assertEquals(0, popups(a).getChildCount());
    }

    @Test
    public void focusTapShowsIndicatorUntilAutofocusEnds() {
        // Device.create is used instead of Device.start so the first tap comes before
        // Device.surfaceUp.
        MainActivity a = Device.create();
        View preview = a.getPreviewControl();
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 30, 0));
        preview.performClick(); // before the camera is open: this focus fails
        Device.surfaceUp(a);
        Camera camera = a.getPreviewControl().getCameraInstance();
        FrameLayout frame = (FrameLayout) a.findViewById(R.id.frame);
        // The expected rect runs from tap[2] to tap[2]+200 on both axes. That gives −1000..−800
        // near the top-left and 800..1000 near the bottom-right, both within the −1000..1000 range
        // of Camera focus areas.
        int[][] taps = { { 10, 30, -1000 }, { 319, 440, 800 } }; // near the screen corners: the area stays inside
        for (int[] tap : taps) {
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tap[0], tap[1], 0));
            preview.performClick();
            Rect area = camera.getParameters().getFocusAreas().get(0).rect;
            assertEquals(new Rect(tap[2], tap[2], tap[2] + 200, tap[2] + 200), area);
            // The indicator is the frame's last child. It shows on the tap and hides once the
            // autofocus callback reports, here with success.
            View indicator = frame.getChildAt(frame.getChildCount() - 1);
            assertEquals(View.VISIBLE, indicator.getVisibility());
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            assertEquals(View.GONE, indicator.getVisibility());
        }
    }

    private static void leave(Context app) {
        // Leaves the channel on the ChordManager instance for the given context. tearDown calls
        // this for both applications.
        ChordManager.getInstance(app).leaveChannel(ChordListener.CHANNEL);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ViewGroup popups(MainActivity a) {
        return (ViewGroup) a.findViewById(R.id.popupLayout);
    }

    private static String title(MainActivity a) {
        TextView title = (TextView) popups(a).findViewById(R.id.textView1);
        // Returns null when no open popup has a textView1 heading, which the tests read as no
        // popup shown.
        return title == null ? null : title.getText().toString();
    }

    private static DrawerItem item(MainActivity a, int row) {
        // Looks up a drawer row by its adapter index. Rows 2 and 3 are the share status header and
        // the share button row.
        return (DrawerItem) ((ListView) a.findViewById(R.id.left_drawer)).getAdapter().getItem(row);
    }
}
