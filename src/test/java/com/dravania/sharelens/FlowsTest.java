/*
 * Robolectric flow tests that run MainActivity from a fresh start through the welcome screen,
 * share setup, preferences, Wi-Fi and Group Play connection events, key handling, the lite upgrade
 * purchase and the trial dialogs. open takes each screen MainActivity starts from the shadow's
 * started-activity list and builds it from the same intent, while Device.controller pauses or
 * resumes the main activity around it. Helpers read the drawer rows and popup text as a user would
 * see them, and watchChord intercepts the Chord network listener so tests can check which
 * interface type each start used. Native graphics mode lets Device.screenshot render real pixels.
 */
package com.dravania.sharelens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.dravania.sharelens.activities.DialogHelper;
import com.dravania.sharelens.activities.MainActivity;
import com.dravania.sharelens.activities.SettingsActivity;
import com.dravania.sharelens.activities.SetupShareActivity;
import com.dravania.sharelens.activities.WelcomeActivity;
import com.dravania.sharelens.adapter.DrawerItem;
import com.dravania.sharelens.billing.BillingFactory;
import com.dravania.sharelens.net.GroupPlayState;
import com.dravania.sharelens.platform.ShareLensApplication;
import com.dravania.sharelens.platform.WifiBroadcastReceiver;
import com.dravania.sharelens.util.SharelensPrefs;
import com.samsung.chord.ChordManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens and flows around the camera, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowsTest {
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000;
    /**
     * Interface types passed to onConnected, in order, once watchChord has been called; each test
     * instance gets a new list.
     */
    private final List<Integer> chordStarts = new ArrayList<Integer>();

    /** The store stand-in keeps what is owned across tests. */
    @After
    public void cleanUp() {
        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, false);
    }

    /**
     * Sampled every 500 ms for 5 s, the animation's drawable resource names, with their first 6
     * characters cut off, spell out the expected frame order. OK without the box finishes the
     * screen, and the next create shows it again; OK with the box checked stops it for good.
     */
    @Test
    public void welcomeAnimatesAndOkWithBoxCheckedHidesItForGood() throws Exception {
        MainActivity main = Device.create();
        WelcomeActivity w = open(main, WelcomeActivity.class);
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(w);
        w.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        ImageView anim = (ImageView) w.findViewById(R.id.animimage);
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            Device.idle(500);
            frames.append(w.getResources().getResourceEntryName(shadowOf(anim.getDrawable()).getCreatedFromResId()).substring(6));
        }
        assertEquals("1212123456", frames.toString());
        Device.screenshot(w, "target/welcome.png");
        w.findViewById(R.id.okbutton).performClick();
        assertTrue(w.isFinishing());
        android.graphics.drawable.Drawable shown = anim.getDrawable();
        Device.idle(1000);
        assertSame(shown, anim.getDrawable()); // the animation ends with the screen
        w = open(Device.create(), WelcomeActivity.class); // the box was not checked
        ((CheckBox) w.findViewById(R.id.dontshowcheckbox)).setChecked(true);
        w.findViewById(R.id.okbutton).performClick();
        assertTrue(w.isFinishing());
        // Once the box was checked, a new create starts no activity at all.
        assertNull(shadowOf(Device.create()).getNextStartedActivity());
    }

    /**
     * The header button opens setup; an empty name shows an error and disables Share, while a
     * valid name saves display_name, starts the Chord server and turns the header and own-row icon
     * into stop controls, with a popup. Stopping needs 5 s of looper time; the own row then
     * reopens setup, where Cancel starts nothing and Share with the stored name serves again with
     * no popup.
     */
    @Test
    public void shareButtonSetsUpSharingOnceNamedAndStopsIt() throws Exception {
        MainActivity a = startWithoutHelp();
        ChordController chord = ShareLensApplication.instance.getChordController();
        headerButton(a).performClick();
        SetupShareActivity s = open(a, SetupShareActivity.class);
        // MainActivity stays paused while the setup screen is in front, as on a device, and is
        // resumed after Share.
        Device.controller.pause();
        Device.screenshot(s, "target/setupshare.png");
        EditText name = (EditText) s.findViewById(R.id.nametext);
        Button share = (Button) s.findViewById(R.id.shareButton);
        // The error and the button state follow the text as soon as it changes.
        name.setText("");
        assertEquals("Name Required", String.valueOf(name.getError()));
        assertFalse(share.isEnabled());
        name.setText("Kitchen");
        share.performClick();
        assertTrue(s.isFinishing());
        Device.controller.resume();
        assertEquals("Kitchen", prefs().getString("display_name", null));
        assertTrue(chord.isServer());
        assertEquals("Kitchen", chord.screenName);
        Device.idle(0);
        assertEquals("Stop sharing", headerButton(a).getText());
        assertEquals(R.drawable.ic_action_cancel, ownShareIcon(a));
        assertEquals("Well done! Your lens is shared.", popup(a));

        headerButton(a).performClick();
        Device.idle(5000);
        assertFalse(chord.isServer());
        assertEquals("Tap to share", headerButton(a).getText());
        assertEquals(R.drawable.ic_action_share, ownShareIcon(a));
        assertEquals("", popup(a));
        row(a, null).findViewById(R.id.shareButton).performClick();
        s = open(a, SetupShareActivity.class);
        s.findViewById(R.id.cancelButton).performClick();
        assertTrue(s.isFinishing());
        row(a, null).findViewById(R.id.shareButton).performClick();
        open(a, SetupShareActivity.class).findViewById(R.id.shareButton).performClick();
        Device.idle(0);
        assertTrue(chord.isServer());
        assertEquals("", popup(a));
    }

    /**
     * Three preference entries are set through their dialogs or a tap: a name, connection type
     * entry 1 (stored as "1") and share-on-startup. Back on the main screen, MainActivity asks for
     * Wi-Fi Direct setup and starts nothing until connectionStateChanged, which starts Chord once
     * with type 1.
     */
    @Test
    public void preferencesAreStoredAndUsedAtTheNextConnectionEvent() throws Exception {
        MainActivity a = startWithoutHelp();
        watchChord();
        row(a, "Preferences").performClick();
        SettingsActivity s = open(a, SettingsActivity.class);
        // pause().stop() takes the activity behind the settings screen down as far as a device
        // would.
        Device.controller.pause().stop();
        Device.screenshot(s, "target/settings.png");
        ListView list = s.getListView();
        // Position 0 opens the name dialog, 1 the connection list, and 2 toggles share-on-startup,
        // as the asserts below confirm.
        list.performItemClick(null, 0, 0);
        ((EditTextPreference) s.findPreference("display_name")).getEditText().setText("Den");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.performItemClick(null, 1, 1);
        Device.idle(100); // the dialog's window comes up: a tapped entry closes it through that
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Device.idle(100);
        list.performItemClick(null, 2, 2);
        assertEquals("Den", prefs().getString("display_name", null));
        assertEquals("1", prefs().getString("connection_type", null));
        assertTrue(prefs().getBoolean("shareonstartup", false));

        s.finish();
        // restart().resume() brings MainActivity back, and the popup is shown during resume.
        Device.controller.restart().resume();
        assertEquals("WIFI Direct not enabled. Setup is required.", popup(a));
        assertEquals(Arrays.asList(), chordStarts);
        // Chord starts only after the app is told the connection changed.
        ShareLensApplication.instance.connectionStateChanged();
        Device.idle(0);
        assertEquals(Arrays.asList(1), chordStarts);
    }

    /** Records who requests the peers, which Robolectric's channel cannot send. */
    @Implements(WifiP2pManager.class)
    public static class PeersRequest extends ShadowWifiP2pManager {
        /**
         * Static, so the test can read it after the app calls requestPeers; it holds the last
         * listener across tests.
         */
        static WifiP2pManager.PeerListListener asked;

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            asked = l;
        }
    }

    /**
     * With Wi-Fi off and connection type 2, the popup offers Wi-Fi settings. A connected P2P
     * broadcast starts Chord with type 2; after switching to type 1, a start with 1 follows only
     * on the second connectivity broadcast. A peers-changed broadcast makes the receiver request
     * peers with its own listener.
     */
    @Test
    @Config(shadows = PeersRequest.class)
    public void wifiOffAsksForSetupAndBroadcastsRestartChord() {
        // Disabled before start, so MainActivity sees it during setup.
        ShareLensApplication.instance.getWifiManager().setWifiEnabled(false);
        prefs().edit().putString("connection_type", "2").commit();
        MainActivity a = startWithoutHelp();
        assertEquals("WIFI is disconnected. Setup is required.", popup(a));
        ((ViewGroup) a.findViewById(R.id.popupLayout)).getChildAt(0).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        watchChord();
        a.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        Device.idle(0);
        assertEquals(Arrays.asList(2), chordStarts);
        prefs().edit().putString("connection_type", "1").commit();
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle(0);
        assertEquals(Arrays.asList(2), chordStarts);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle(0);
        assertEquals(Arrays.asList(2, 1), chordStarts);

        a.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        Device.idle(0);
        // receiver is a private field of the application, read by reflection.
        assertSame(((WifiBroadcastReceiver) ReflectionHelpers.getField(ShareLensApplication.instance, "receiver")).getPeerListener(),
                PeersRequest.asked);
    }

    /**
     * The Group Play row sets up a session with this phone as SERVER, shows the popup and restarts
     * Chord on interface type 2.
     */
    @Test
    public void groupPlaySetupHostsASessionAndRestartsChordOnAp() {
        MainActivity a = startWithoutHelp();
        ShareLensApplication app = ShareLensApplication.instance;
        assertEquals(GroupPlayState.NONE, app.getGroupPlayState());
        watchChord();
        row(a, "Group Play Setup").performClick();
        Device.idle(0);
        assertEquals(GroupPlayState.SERVER, app.getGroupPlayState());
        assertEquals("Connected with Group Play", popup(a));
        assertEquals(Arrays.asList(2), chordStarts);
    }

    /**
     * The menu key opens and closes the drawer; Device.draw lets its slide run to the end before
     * isDrawerOpen is read. One back press shows the exit popup, and a second one finishes the
     * activity.
     */
    @Test
    public void backTwiceWithinTwoSecondsExitsAndMenuKeyTogglesDrawer() {
        MainActivity a = startWithoutHelp();
        View drawer = a.findViewById(R.id.left_drawer);
        key(a, KeyEvent.KEYCODE_MENU);
        Device.draw(a);
        assertTrue(a.drawerLayout.isDrawerOpen(drawer));
        key(a, KeyEvent.KEYCODE_MENU);
        Device.draw(a);
        assertFalse(a.drawerLayout.isDrawerOpen(drawer));

        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("Exit Sharelens?", popup(a));
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    /**
     * The upgrade notice appears only once a day has passed since START_DATE: a minute short keeps
     * it hidden, a second over shows it. A cancelled purchase changes nothing; a completed one
     * with the SKU owned stores "Y", thanks the user and, after a restart, hides the notice and
     * the drawer row. When the SKU is no longer owned, the next resume stores "N" and turns the
     * full version off.
     */
    @Test
    public void liteUpgradesOnlyWhenTheStoreOwnsTheSku() {
        MainActivity a = startWithoutHelp();
        assertTrue(a.getBillingApi().isInitialized());
        assertNull(prefs().getString(SharelensPrefs.UPGRADED_TO_FULL, null));
        View notice = a.findViewById(R.id.upgradenowmain);
        startedAgo(a, DAY - 60000);
        assertEquals(View.GONE, notice.getVisibility());
        startedAgo(a, DAY + 1000);
        assertEquals(View.VISIBLE, notice.getVisibility());

        buy(a, row(a, "Why Upgrade?"), Activity.RESULT_CANCELED);
        assertEquals("", popup(a));
        assertNull(prefs().getString(SharelensPrefs.UPGRADED_TO_FULL, null));

        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, true);
        buy(a, notice, Activity.RESULT_OK);
        assertEquals("Y", prefs().getString(SharelensPrefs.UPGRADED_TO_FULL, null));
        assertEquals("Thank you!", popup(a));
        Device.controller.pause().stop().restart().resume();
        assertEquals(View.GONE, a.findViewById(R.id.upgradenowmain).getVisibility());
        assertFalse(rows(a).contains("Why Upgrade?"));

        IabHelper.setOwnedForTest(BillingFactory.SKU_BASICUPGRADE, false);
        Device.controller.pause().resume();
        Device.idle(0);
        assertEquals("N", prefs().getString(SharelensPrefs.UPGRADED_TO_FULL, null));
        assertFalse(a.getBillingHelper().isFullVersionEnabled());
    }

    /** Robolectric's app is not the trial package: the dialogs are called as MainActivity.onStart calls them. */
    @Test
    public void trialDialogsWarnHourlyAndEndTheAppOnceExpired() {
        MainActivity a = startWithoutHelp();
        // A second call right after the first opens no new dialog, so the latest one is still the
        // first.
        DialogHelper.createAndShowTrialDialog(a, 0);
        AlertDialog soon = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trial will end soon", shadowOf(soon).getTitle());
        DialogHelper.createAndShowTrialDialog(a, 0);
        assertEquals(soon, ShadowAlertDialog.getLatestAlertDialog());

        DialogHelper.createAndShowTrialExpiredDialog(a);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        // The expired dialog cannot be dismissed with back; only its buttons close it.
        assertFalse(shadowOf(expired).isCancelable());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        // Positive opens the app's product link and finishes the activity.
        assertEquals("samsungapps://ProductDetail/com.dravania.sharelens", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
        // A new activity, because the first one has finished.
        a = Device.create();
        DialogHelper.createAndShowTrialExpiredDialog(a);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle(0);
        assertTrue(a.isFinishing());
    }

    /** Stores a start date that long ago and brings the app back to the front. */
    private static void startedAgo(MainActivity a, long ms) {
        // START_DATE holds epoch milliseconds, so now - ms reads as a start ms ago; pause and
        // resume make MainActivity check it again.
        SharelensPrefs.setValueAsLong(a, SharelensPrefs.START_DATE, System.currentTimeMillis() - ms);
        Device.controller.pause().resume();
    }

    /** Taps why, then the upgrade button in the popup; the store answers with resultCode. */
    private static void buy(MainActivity a, View why, int resultCode) {
        why.performClick();
        a.findViewById(R.id.upgradenow).performClick();
        // why opens the popup that holds the upgrade button; the purchase intent that button
        // starts is answered with resultCode as the store's reply.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, resultCode, null);
        Device.idle(0);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static MainActivity startWithoutHelp() {
        // Set before start, so MainActivity reads it while it starts up.
        prefs().edit().putBoolean("hidestarthelp", true).commit();
        return Device.start();
    }

    private static List<String> rows(MainActivity a) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headers come from the adapter's DrawerItems; the own lens row's header is null.
            rows.add(((DrawerItem) list.getAdapter().getItem(i)).getHeader());
        }
        return rows;
    }

    /** The first drawer row with this header (null: the own lens row) as the list builds it. */
    private static View row(MainActivity a, String header) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        // getView with no convert view builds a new row rather than the one on screen; clicks on
        // it still reach the listeners the adapter sets.
        return list.getAdapter().getView(rows(a).indexOf(header), null, list);
    }

    /** The first text of the popup showing, or "" when none shows. */
    private static String popup(Activity a) {
        View v = a.findViewById(R.id.popupLayout);
        // Only the chain of first children is searched, so a popup whose text is not the first
        // child at each level reads as empty.
        while (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static <T extends Activity> T open(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is of class c; getNextStartedActivity also
        // removes that intent from the shadow's list.
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Built from the same intent so its extras arrive, and taken through setup to resumed.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Button headerButton(MainActivity a) {
        // The text button of the ShareLens header row, which starts and stops sharing.
        return (Button) row(a, "ShareLens").findViewById(R.id.imageTextBtn);
    }

    private static int ownShareIcon(MainActivity a) {
        // The resource id the share icon's drawable was loaded from, so icons can be compared as
        // ids.
        return shadowOf(((ImageButton) row(a, null).findViewById(R.id.shareButton)).getDrawable()).getCreatedFromResId();
    }

    private static void key(Activity a, int code) {
        // Down and then up through the decor view, the way a hardware key reaches the window.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Records the interface type of each chord start. */
    private void watchChord() {
        final ChordController chord = ShareLensApplication.instance.getChordController();
        // Replaces the controller's network listener with one that records each type and then
        // forwards to the controller, so Chord still reacts as before.
        chord.cm.setNetworkListener(new ChordManager.INetworkListener() {
            public void onConnected(int type) {
                chordStarts.add(type);
                chord.onConnected(type);
            }

            public void onDisconnected(int type) {
                chord.onDisconnected(type);
            }
        });
    }
}
